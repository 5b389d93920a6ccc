/*
 * Turns HTTP request parameters into a MyBatis-Plus QueryWrapper for an entity class.
 * getRequestParam flattens the parameter map, getEntityFieldInfo builds and caches each entity's
 * property-to-column metadata, and toQueryWrapper matches parameter names against that metadata.
 * For each match, toQueryWrapper hands the column and value to the property's QueryType to add the
 * condition. The cache is an interface constant, so all implementers share it.
 */
package cn.valbenia.extend.controller;

import cn.valbenia.extend.controller.support.FieldQuery;
import cn.valbenia.extend.controller.support.QueryType;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.github.yulichang.toolkit.TableHelper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 *    QueryWrapper 处理方法，将参数映射到 QueryWrapper
 */
public interface IExtendPluginQueryWrapperHandler {

    /**
     * Metadata for one entity property: its database column, its reflective Field (null for the
     * primary key), and the QueryType used to filter on it.
     */
    class FieldInfo {
        private String column;
        private Field field;
        private QueryType queryType;

        public FieldInfo(String column, Field field, QueryType queryType) {
            this.column = column;
            this.field = field;
            this.queryType = queryType;
        }
    }

    /**
     * 缓存 实体 元数据对应字段信息
     */
    Map<Class<?>, Map<String, FieldInfo>> entityFieldDbMap = new ConcurrentHashMap<>();


    /**
     * A parameter with one value maps to its String, and one with several keeps the String[]; for
     * example ?name=a&id=1&id=2 gives name="a" and id=["1","2"].
     */
    default Map<String, Object> getRequestParam(HttpServletRequest request) {
        Map<String, String[]> paramMap = request.getParameterMap();
        return paramMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> {
            String[] values = entry.getValue();
            return (values.length == 1) ? values[0] : values;
        }));
    }

    default Map<String, FieldInfo> getEntityFieldInfo(Class<?> entityClass) {
        if (!entityFieldDbMap.containsKey(entityClass)) {
            // Locks on the entity class, and the second check inside the lock stops a thread from
            // rebuilding a map that another thread stored while it waited.
            synchronized (entityClass) {
                if (entityFieldDbMap.containsKey(entityClass)) {
                    return entityFieldDbMap.get(entityClass);
                }
                TableInfo table = TableHelper.get(entityClass);

                Map<String, FieldInfo> fieldMap = new HashMap<>();
                // The primary key is always matched with EQUAL, and its Field is never read for a
                // FieldQuery annotation.
                fieldMap.put(table.getKeyProperty(), new FieldInfo(table.getKeyColumn(), null, QueryType.EQUAL));
                table.getFieldList().forEach(item -> {
                    Field field = item.getField();
                    FieldQuery fieldQuery = field.getAnnotation(FieldQuery.class);
                    // A property without @FieldQuery is filtered with EQUAL.
                    QueryType  queryType = (fieldQuery == null) ? QueryType.EQUAL : fieldQuery.value();
                    fieldMap.put(item.getProperty(), new FieldInfo(item.getColumn(), field, queryType));
                });
                // The map is stored only once it is complete, so a reader outside the lock never
                // sees a partly filled map.
                entityFieldDbMap.put(entityClass, fieldMap);
                return fieldMap;
            }
        }
        return entityFieldDbMap.get(entityClass);
    }

    default <T> QueryWrapper<T> toQueryWrapper(Map<String, Object> paramMap, Class<T> entityClass) {
        QueryWrapper<T> wrapper = Wrappers.query(entityClass);
        Map<String, FieldInfo> fieldMap = getEntityFieldInfo(entityClass);
        paramMap.forEach((key, value) -> {
            // Keys must be entity property names, not column names; other parameters are skipped.
            if (fieldMap.containsKey(key)) {
                FieldInfo fieldInfo = fieldMap.get(key);
                // The value may be a String or a String[], and the QueryType decides how to apply
                // it.
                fieldInfo.queryType.query(wrapper, fieldInfo.column, value);
            }
        });
        return wrapper;
    }
}
