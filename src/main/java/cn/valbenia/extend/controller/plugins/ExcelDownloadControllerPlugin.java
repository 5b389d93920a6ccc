/*
 * Sends every entity row that matches the request parameters to the client as an Excel workbook.
 * EasyExcel builds it with the entity class as the column model.
 */
package cn.valbenia.extend.controller.plugins;

import cn.valbenia.extend.controller.IExtendPlugin;
import cn.valbenia.extend.controller.support.EntityType;
import cn.valbenia.extend.controller.support.RequestUtils;

import com.alibaba.excel.EasyExcel;
import com.baomidou.mybatisplus.extension.toolkit.Db;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

public class ExcelDownloadControllerPlugin implements IExtendPlugin {

    @ResponseBody
    @GetMapping("download")
    public <T> void download(HttpServletRequest request, @EntityType Class<T> entityType, HttpServletResponse response) throws IOException {
        // All matching rows are loaded into memory at once, with no paging.
        List<T> list = Db.list(RequestUtils.toQueryWrapper(RequestUtils.getRequestParam(request), entityType));
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // The file and the sheet are both named after the entity's simple class name. For example,
        // an entity class User downloads as User.xlsx with a sheet named User.
        response.setHeader("Content-Disposition", "attachment; filename=" + entityType.getSimpleName() + ".xlsx");
        EasyExcel.write(response.getOutputStream(), entityType).sheet(entityType.getSimpleName()).doWrite(list);
    }
}
