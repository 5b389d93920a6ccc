/*
 * Generic CRUD endpoints that work for any entity. Each handler gets the entity class from the
 * @EntityType resolver, reads request parameters through RequestUtils, and calls the MyBatis-Plus
 * Db static helpers. Writes answer 200 when Db reports success and 500 when it returns false,
 * while detail answers 404 for a missing row.
 */
package cn.valbenia.extend.controller.plugins;

import cn.valbenia.extend.controller.IExtendPlugin;
import cn.valbenia.extend.controller.support.EntityType;
import cn.valbenia.extend.controller.support.RequestUtils;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.core.toolkit.ExceptionUtils;
import com.baomidou.mybatisplus.core.toolkit.ReflectionKit;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.toolkit.Db;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

public class CrudControllerPlugin implements IExtendPlugin {


    @ResponseBody
    @GetMapping("page")
    public <T> ResponseEntity<Object> page(HttpServletRequest request, @EntityType Class<T> entityType) {
        Map<String, Object> paramMap = RequestUtils.getRequestParam(request);
        // Paging falls back to page 1 with 10 rows. For example, a request with only size=20 reads
        // page 1 of 20 rows. A non-numeric value makes Long.parseLong throw NumberFormatException.
        String current = String.valueOf(paramMap.getOrDefault("current", "1"));
        String size = String.valueOf(paramMap.getOrDefault("size", "10"));
        Page<T> page = Page.of(Long.parseLong(current), Long.parseLong(size));
        // The map handed to toQueryWrapper still holds the current and size keys.
        QueryWrapper<T> wrapper = RequestUtils.toQueryWrapper(paramMap, entityType);
        return new ResponseEntity<>(Db.page(page, wrapper), HttpStatus.OK);
    }

    @ResponseBody
    @GetMapping("list")
    public <T> ResponseEntity<List<T>> list(HttpServletRequest request, @EntityType Class<T> entityType) {
        Map<String, Object> paramMap = RequestUtils.getRequestParam(request);
        QueryWrapper<T> wrapper = RequestUtils.toQueryWrapper(paramMap, entityType);
        // There is no paging here, so every row that matches the wrapper is loaded.
        return new ResponseEntity<>(Db.list(wrapper), HttpStatus.OK);
    }

    @ResponseBody
    @GetMapping("detail/{id}")
    public <T> ResponseEntity<T> detail(@PathVariable Serializable id, @EntityType Class<T> entityClass) {
        T entity = Db.getById(id, entityClass);
        // A null from getById means no row has that id, which is answered with 404 and an empty
        // body.
        if (entity == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        return new ResponseEntity<>(entity, HttpStatus.OK);
    }

    @ResponseBody
    @PostMapping("insert")
    public <T> ResponseEntity<Object> insert(HttpServletRequest request, @EntityType Class<T> entityType) {
        Map<String, Object> map = RequestUtils.getRequestParam(request);
        // The instance's class comes from RequestUtils.getEntityClass(), not from the entityType
        // argument.
        Class<T> entityClass = RequestUtils.getEntityClass();
        T t = BeanUtils.instantiateClass(entityClass);
        // Passing true makes the wrapper skip parameters that match no entity property instead of
        // throwing. Spring converts matching values to each property's type.
        new BeanWrapperImpl(t).setPropertyValues(new MutablePropertyValues(map), true);
        if (!Db.save(t)) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @ResponseBody
    @PostMapping("update")
    public <T> ResponseEntity<Object> update(HttpServletRequest request, @EntityType Class<T> entityType) {
        Map<String, Object> map = RequestUtils.getRequestParam(request);
        List<Field> fields = ReflectionKit.getFieldList(entityType);
        // Requires the entity class to declare a table id field, which updateById relies on. If it
        // does not, a MyBatis-Plus exception is thrown.
        if (!TableInfoHelper.isExistTableId(entityType, fields)) {
            throw ExceptionUtils.mpe("操作失败，未设置ID");
        }
        T t = BeanUtils.instantiateClass(entityType);
        // Properties absent from the request keep the defaults of a freshly instantiated object.
        new BeanWrapperImpl(t).setPropertyValues(new MutablePropertyValues(map), true);
        if (!Db.updateById(t)) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @ResponseBody
    @PostMapping("delete/{id}")
    public <T> ResponseEntity<Object> delete(@PathVariable Serializable id, @EntityType Class<T> entityType) {
        // The entity class is passed so Db can find the mapper for that entity.
        if (!Db.removeById(id, entityType)) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }

        return new ResponseEntity<>(HttpStatus.OK);
    }
}
