/*
 * Builds MyBatis-Plus query wrappers from servlet request parameters for an entity class.
 * getRequestParam flattens the parameter map, getEntityFieldInfo maps each entity property to its
 * column and QueryType, and toQueryWrapper applies the matching QueryType for each parameter named
 * after a known property. Table metadata comes from MyBatis-Plus and is built on demand if the
 * entity has none yet. The per-class field maps live in a shared static cache that is never
 * cleared.
 */
package cn.valbenia.extend.controller.support;

import com.baomidou.mybatisplus.core.MybatisMapperBuilderAssistant;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.toolkit.SqlHelper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.ibatis.builder.MapperBuilderAssistant;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.lang.NonNull;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class RequestUtils {

    /**
     * Keyed by entity class; each value maps property name to column and query type and is filled
     * once by getEntityFieldInfo.
     */
    private static Map<Class<?>, Map<String, FieldInfo>> entityFieldDbMap = new ConcurrentHashMap<>();

    /**
     * Reads the request Spring bound to the current thread; outside a request
     * currentRequestAttributes throws IllegalStateException.
     */
    public static HttpServletRequest getHttpServletRequest() {
        return ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    /**
     * Returns null unless the "Extend_EntityClass" attribute holds a Class; the cast is unchecked,
     * so T is whatever the caller expects.
     */
    public static <T> Class<T> getEntityClass(HttpServletRequest request) {
        Object object = request.getAttribute("Extend_EntityClass");
        if (object instanceof Class) {
            return (Class <T>)object;
        }
        return null;
    }

    public static <T> Class<T> getEntityClass() {
        return getEntityClass(getHttpServletRequest());
    }

    public static <T> Class<T> getBeanClass(HttpServletRequest request) {
        Object object = request.getAttribute("Extend_BeanClass");
        if (object instanceof Class) {
            return (Class <T>)object;
        }
        return null;
    }

    public static <T> Class<T> getBeanClass() {
        return getBeanClass(getHttpServletRequest());
    }

    /**
     * One value gives a plain String and several give the String[], so ?a=1&a=2&b=3 yields a as
     * String[]{"1","2"} and b as "3".
     */
    public static Map<String, Object> getRequestParam(HttpServletRequest request) {
        Map<String, String[]> paramMap = request.getParameterMap();
        return paramMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                    String[] values = entry.getValue();
                    if (values.length == 1) {
                        return values[0];
                    }
                    return values;
                }
        ));
    }

    /**
     * Static synchronized, so metadata for only one entity is initialised at a time; existing
     * metadata is reused, otherwise it is built against SqlHelper.FACTORY's configuration.
     */
    private static synchronized TableInfo getTableInfo(@NonNull Class<?> entityClass) {
        TableInfo tableInfo = TableInfoHelper.getTableInfo(entityClass);
        if (tableInfo == null) {
            SqlSessionFactory sqlSessionFactory = SqlHelper.FACTORY;
            // This string serves only as the resource name given to the builder assistant.
            String resource = entityClass.getName().replace(".", "/") + ".java (best guess)";
            MapperBuilderAssistant builderAssistant = new MybatisMapperBuilderAssistant(sqlSessionFactory.getConfiguration(), resource);
            tableInfo = TableInfoHelper.initTableInfo(builderAssistant, entityClass);
        }
        return tableInfo;
    }

    /**
     * Double-checked under a lock on the entity class so concurrent first calls build the map
     * once; later calls read the ConcurrentHashMap without locking.
     */
    public static Map<String, FieldInfo> getEntityFieldInfo(Class<?> entityClass) {
        if (!entityFieldDbMap.containsKey(entityClass)) {
            synchronized (entityClass) {
                if (!entityFieldDbMap.containsKey(entityClass)) {
                    TableInfo table = getTableInfo(entityClass);
                    Map<String, FieldInfo> fieldMap = new HashMap<>();
                    // The key property always maps to EQUAL with no Field, so a FieldQuery on the
                    // key field is never read.
                    fieldMap.put(table.getKeyProperty(), new FieldInfo(table.getKeyColumn(), null, QueryType.EQUAL));
                    table.getFieldList().forEach(item -> {
                        Field field = item.getField();
                        FieldQuery fieldQuery = field.getAnnotation(FieldQuery.class);
                        QueryType queryType = fieldQuery == null ? QueryType.EQUAL : fieldQuery.value();
                        fieldMap.put(item.getProperty(), new FieldInfo(item.getColumn(), field, queryType));
                    });
                    entityFieldDbMap.put(entityClass, fieldMap);
                    return fieldMap;
                }
            }
        }
        return entityFieldDbMap.get(entityClass);
    }

    /**
     * Parameter names must be entity property names, not columns; others are skipped, so {name:
     * "a", page: "1"} adds only name = 'a' when name has no FieldQuery.
     */
    public static <T> QueryWrapper<T> toQueryWrapper(Map<String, Object> paramMap, Class<T> entityClass) {
        QueryWrapper<T> wrapper = Wrappers.query(entityClass);
        Map<String, FieldInfo> fieldMap = getEntityFieldInfo(entityClass);
        paramMap.forEach((key, value) -> {
            if (fieldMap.containsKey(key)) {
                FieldInfo fieldInfo = fieldMap.get(key);
                fieldInfo.queryType.query(wrapper, fieldInfo.column, value);
            }
        });
        return wrapper;
    }

    /**
     * toQueryWrapper reads column and queryType; field is null for the key property entry.
     */
    static class FieldInfo {
        private String column;
        private Field field;
        private QueryType queryType;

        public FieldInfo(String column, Field field, QueryType queryType) {
            this.column = column;
            this.field = field;
            this.queryType = queryType;
        }
    }
}
