/*
 * MyBatis-Plus mapper for User, picked up by ExampleApplication's @MapperScan and inheriting
 * BaseMapper's CRUD methods.
 */
package cn.valbenia.extend.controller.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface UserMapper extends BaseMapper<User> {
}
