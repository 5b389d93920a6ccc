package cn.valbenia.extend.controller.plugins;

import cn.valbenia.extend.controller.IExtendPlugin;
import cn.valbenia.extend.controller.support.EntityType;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

public class ExcelDownloadControllerPlugin implements IExtendPlugin {

    @ResponseBody
    @GetMapping("download")
    public <T> void download(HttpServletRequest request, @EntityType Class<T> entityType) {
    }
}
