/*
 * Sample plugin with two handlers that return plain text with status 200: the GET echoes the
 * resolved entity class and the DELETE echoes the path id.
 */
package cn.valbenia.extend.controller.example;

import cn.valbenia.extend.controller.IExtendPlugin;
import cn.valbenia.extend.controller.support.EntityType;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 用于展示扩展功能外部定义能力
 */

public class ExampleControllerPlugin implements IExtendPlugin {

    @ResponseBody
    @GetMapping("example")
    public <T> ResponseEntity<Object> example(HttpServletRequest request, @EntityType Class<T> entityType) {
        // The entity class comes from the @EntityType argument resolver, and concatenation prints
        // it in Class.toString form, the word "class" followed by the fully qualified name.
        return new ResponseEntity<>("I'm example，entityType = " + entityType, HttpStatus.OK);
    }

    @ResponseBody
    @DeleteMapping("example/{id}")
    public <T> ResponseEntity<Object> delete(@PathVariable String id) {
        return new ResponseEntity<>("delete id = " + id, HttpStatus.OK);
    }
}
