/*
 * Gathers extension handler configurations for every bean annotated with @RestController in the
 * Spring context. Each bean goes to getRegisterHandler, which fills one shared map, and that map
 * is returned. The component is created only when RequestMapping is on the classpath, and it reads
 * beans from the ApplicationContext passed to its constructor.
 */
package cn.valbenia.extend.controller.handler;

import cn.valbenia.extend.controller.IRegisterHandler;
import cn.valbenia.extend.controller.model.HandlerConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Component
@ConditionalOnClass(RequestMapping.class)
public class ControllerRegisterHandler implements IRegisterHandler {
    private static final Logger log = LoggerFactory.getLogger(ControllerRegisterHandler.class);
    private final ApplicationContext applicationContext;

    @Override
    public Map<String[], List<HandlerConfig>> initExtendRequestHandler() {
        Map<String[], List<HandlerConfig>> requestHandlerMap = new HashMap<>();

        // 为每个 RestController 注册扩展处理器
        Map<String, Object> controllers = applicationContext.getBeansWithAnnotation(RestController.class);
        for (Map.Entry<String, Object> entry : controllers.entrySet()) {
            // The bean instance, not its class, is passed here. The same map goes to every call,
            // so entries from all controllers collect in one result.
            getRegisterHandler(entry.getValue(), requestHandlerMap);
        }
        return requestHandlerMap;
    }

    public ControllerRegisterHandler(ApplicationContext applicationContext) {

        this.applicationContext = applicationContext;
    }
}
