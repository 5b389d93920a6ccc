/*
 * Builds extension handler configurations for each MyBatis-Plus entity class that has table
 * metadata. It passes each table's entity type to getRegisterHandler, which fills one map that is
 * then returned.
 */
package cn.valbenia.extend.controller.handler;

import cn.valbenia.extend.controller.IRegisterHandler;
import cn.valbenia.extend.controller.model.HandlerConfig;

import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.stereotype.Component;

@Component
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
public class TableRegisterHandler implements IRegisterHandler {

    @Override
    public Map<String[], List<HandlerConfig>> initExtendRequestHandler() {
        Map<String[], List<HandlerConfig>> requestHandlerMap = new HashMap<>();
        // 为每个表实体注册扩展处理器
        TableInfoHelper.getTableInfos().forEach(table -> getRegisterHandler(table.getEntityType(), requestHandlerMap));
        return requestHandlerMap;
    }
}
