/*
 * Turns one parameter value into a MyBatis-Plus condition on a QueryWrapper column, and each
 * constant picks the condition. IGNORE adds nothing, NOT_NULL and IS_NULL ignore the value, and
 * every other type skips a null value. IN, NOT_IN and the two BETWEEN types first spread an array
 * or Collection into its elements.
 */
package cn.valbenia.extend.controller.support;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.ArrayUtils;

import java.util.Collection;

/**
 * wrapper查询类型
 */
public enum QueryType {
    /**
     * 忽略，直接返回
     */
    IGNORE,
    EQUAL,
    NOT_EQUAL,
    GREATER_THAN,
    GREATER_THAN_EQUAL,
    LESS_THAN,
    LESS_THAN_EQUAL,
    LIKE,
    NOT_LIKE,
    LEFT_LIKE,
    RIGHT_LIKE,
    IN,
    NOT_IN,
    BETWEEN,
    NOT_BETWEEN,
    NOT_NULL,
    IS_NULL,
    ;

    /**
     * Adds at most one condition; key must already be a column name, which is what RequestUtils
     * passes from FieldInfo.
     */
    public <T> void query(QueryWrapper<T> wrapper, String key, Object value) {
        switch (this) {
            case IGNORE:
                return;
            case NOT_NULL:
                wrapper.isNotNull(key);
                return;
            case IS_NULL:
                wrapper.isNull(key);
                return;
        }
        // For the remaining types a null value adds no condition rather than comparing against
        // null.
        if (value == null) {
            return;
        }
        switch (this) {
            case EQUAL:
                wrapper.eq(key, value);
                return;
            case NOT_EQUAL:
                wrapper.ne(key, value);
                return;
            case GREATER_THAN:
                wrapper.gt(key, value);
                return;
            case GREATER_THAN_EQUAL:
                wrapper.ge(key, value);
                return;
            case LESS_THAN:
                wrapper.lt(key, value);
                return;
            case LESS_THAN_EQUAL:
                wrapper.le(key, value);
                return;
            case LIKE:
                wrapper.like(key, value);
                return;
            case NOT_LIKE:
                wrapper.notLike(key, value);
                return;
            case LEFT_LIKE:
                wrapper.likeLeft(key, value);
                return;
            case RIGHT_LIKE:
                wrapper.likeRight(key, value);
                return;
            // A single value becomes a one-element list, so IN with "5" behaves like equality.
            case IN:
                wrapper.in(key, handlerInValue(value));
                return;
            case NOT_IN:
                wrapper.notIn(key, handlerInValue(value));
                return;
            // Only the first two elements are used: [1, 10] gives BETWEEN 1 AND 10, while [1] or a
            // plain value adds nothing.
            case BETWEEN: {
                Object[] betweenValues = handlerBetweenValue(value);
                if (betweenValues != null) {
                    wrapper.between(key, betweenValues[0], betweenValues[1]);
                }
                return;
            }
            case NOT_BETWEEN: {
                Object[] betweenValues = handlerBetweenValue(value);
                if (betweenValues != null) {
                    wrapper.notBetween(key, betweenValues[0], betweenValues[1]);
                }
            }
        }
    }

    /**
     * Returns null for a null value or fewer than two elements; longer arrays pass through whole.
     */
    private Object[] handlerBetweenValue(Object value) {
        if (value == null) {
            return null;
        }
        Object[] values = handlerInValue(value);
        return values.length > 1 ? values : null;
    }

    /**
     * An array or Collection gives its elements; any other value stays one element.
     */
    private Object[] handlerInValue(Object value) {
        Object[] values = new Object[]{value};
        // Parameters repeated in a request arrive here as the String[] built by
        // RequestUtils.getRequestParam, and this branch spreads them.
        if (ArrayUtils.isArray(value)) {
            values = (Object[]) value;
        } else if (Collection.class.isAssignableFrom(value.getClass())) {
            values = ((Collection) value).toArray();
        }
        return values;
    }
}
