/*
 * Maps rows of t_user and also mounts plugin routes for itself under /user. Each @FieldQuery picks
 * how a request parameter of the same name filters list, page and download queries: LIKE, IN or
 * BETWEEN.
 */
package cn.valbenia.extend.controller.example;

import cn.valbenia.extend.controller.support.FieldQuery;
import cn.valbenia.extend.controller.support.QueryType;
import cn.valbenia.extend.controller.support.WebExtendApi;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("t_user")
@WebExtendApi(requestMapping = "/user")
public class User {

    /**
     * AUTO lets the database assign ids, so insert requests can leave id out.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    @FieldQuery(QueryType.LIKE)
    private String name;

    @FieldQuery(QueryType.IN)
    private String city;

    @FieldQuery(QueryType.BETWEEN)
    private Integer age;
}
