/*
 * Host controller for User: plugin routes are mounted under /api/user, but its own GET list takes
 * the place of the plugin's list there.
 */
package cn.valbenia.extend.controller.example;

import cn.valbenia.extend.controller.support.WebExtendApi;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 插件接口挂载到 /api/user 下；自身的 GET list 与 CRUD 插件冲突，插件的 list 被跳过
 */
@RestController
@RequestMapping("/api/user")
@WebExtendApi(entityType = User.class)
public class UserController {

    @GetMapping("list")
    public String list() {
        return "UserController.list";
    }
}
