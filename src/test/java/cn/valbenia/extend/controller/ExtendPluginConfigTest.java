/*
 * Tests how plugin routes get mounted onto controllers under different plugin configurations. Each
 * test starts a fresh web context that has only auto-configuration, the shared runner's two
 * controllers and whatever beans that test adds. Most tests register their own extendPluginConfig
 * bean and then check the mounted paths through routes, or send requests through mvc. The first
 * test adds no config bean, so it shows the default behaviour.
 */
package cn.valbenia.extend.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import cn.valbenia.extend.controller.example.ExampleControllerPlugin;
import cn.valbenia.extend.controller.example.User;
import cn.valbenia.extend.controller.plugins.CrudControllerPlugin;
import cn.valbenia.extend.controller.support.BeanType;
import cn.valbenia.extend.controller.support.EntityType;
import cn.valbenia.extend.controller.support.PluginApi;
import cn.valbenia.extend.controller.support.RequestUtils;
import cn.valbenia.extend.controller.support.WebExtendApi;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.assertj.AssertableWebApplicationContext;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 插件配置、includes/excludes 与插件参数：每个用例启动一个只含自动配置的 Web 上下文
 */
class ExtendPluginConfigTest {

    /**
     * withBean on a WebApplicationContextRunner returns a new runner, so a bean one test adds
     * never reaches another test.
     */
    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withUserConfiguration(App.class).withBean(OnlyController.class).withBean(MostController.class);

    /**
     * App only switches on auto-configuration, so the extension's auto-configuration is what
     * mounts the plugin routes checked below.
     */
    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    static class App {
    }

    /**
     * The include names only the "example" API of ExampleControllerPlugin. The tests expect
     * /only/example to exist while /only/list and /only/example/{id} are absent, so one include
     * narrows the routes down to the named method.
     */
    @RestController
    @RequestMapping(path = "/only")
    @WebExtendApi(includes = @PluginApi(type = ExampleControllerPlugin.class, apis = "example"))
    static class OnlyController {
    }

    /**
     * Entity routes act on User instead of the controller. CRUD insert and delete are excluded,
     * and the expected routes keep /most/list and /most/update but leave out /most/insert.
     */
    @RestController
    @RequestMapping("/most")
    @WebExtendApi(entityType = User.class, excludes = @PluginApi(type = CrudControllerPlugin.class, apis = {"insert", "delete"}))
    static class MostController {
        // This method has the same name and String parameter as the plugin's delete. The second
        // test expects the plugin's version to be skipped, leaving /most/own/{id} and no
        // /most/delete/{id}.
        @DeleteMapping("own/{id}")
        public String delete(@PathVariable String id) {
            return id;
        }
    }

    /**
     * Has no class-level base path. The first test expects no /list route, so plugin APIs are not
     * mounted on such a controller.
     */
    @RestController
    @WebExtendApi
    static class NoPathController {
    }

    /**
     * Echoes the entity and bean classes twice, once through the annotated parameters and once
     * through RequestUtils. Both sources must agree, so /most/types yields
     * "User,MostController,User,MostController".
     */
    public static class TypesPlugin implements IExtendPlugin {
        @ResponseBody
        @GetMapping("types")
        public String types(@EntityType Class<?> entityType, @BeanType Class<?> beanType) {
            return entityType.getSimpleName() + "," + beanType.getSimpleName() + "," + RequestUtils.getEntityClass().getSimpleName() + ","
                    + RequestUtils.getBeanClass().getSimpleName();
        }
    }

    /**
     * Gathers every path pattern registered in Spring MVC's handler mapping, flattened into one
     * set. Tests can then check that a path is present whatever its HTTP method.
     */
    private static Set<String> routes(AssertableWebApplicationContext context) {
        return context.getBean("requestMappingHandlerMapping", RequestMappingHandlerMapping.class).getHandlerMethods().keySet().stream()
                .flatMap(info -> info.getPatternValues().stream()).collect(Collectors.toSet());
    }

    /**
     * Builds MockMvc on the running context, so requests go through the same mounted plugin
     * mappings.
     */
    private static MockMvc mvc(AssertableWebApplicationContext context) {
        return MockMvcBuilders.webAppContextSetup(context.getSourceApplicationContext()).build();
    }

    /**
     * No config bean is added here, so only the default CRUD plugin is mounted. /most/types stays
     * absent because TypesPlugin is never registered.
     */
    @Test
    void withoutOwnConfigTheDefaultCrudPluginIsMounted() {
        // 没有基础路径的 Controller 不挂载插件接口
        runner.withBean(NoPathController.class)
                .run(context -> assertThat(routes(context)).contains("/most/list", "/most/page", "/most/update").doesNotContain("/most/types", "/list"));
    }

    @Test
    void includesAndExcludesChooseThePluginMethods() {
        // The bean must be named extendPluginConfig. The default config keeps the CRUD plugin and
        // adds ExampleControllerPlugin on top of it.
        runner.withBean("extendPluginConfig", ExtendPluginConfig.class, () -> ExtendPluginConfig.defaultConfig().addPlugins(new ExampleControllerPlugin()))
                .run(context -> {
                    // MostController 自身有同名同参数的 delete(String)，插件的 delete 被跳过
                    assertThat(routes(context)).contains("/only/example", "/most/list", "/most/example", "/most/own/{id}")
                            .doesNotContain("/only/list", "/only/example/{id}", "/most/insert", "/most/delete/{id}", "/most/example/{id}");
                    // 未指定 entityType 时实体即 Controller 本身
                    mvc(context).perform(get("/only/example")).andExpect(content().string("I'm example，entityType = " + OnlyController.class));
                });
    }

    @Test
    void pluginArgumentsCarryTheMatchedEntityAndBean() {
        // MostController declares entityType User, so the entity argument is User while the bean
        // argument stays MostController.
        runner.withBean("extendPluginConfig", ExtendPluginConfig.class, () -> ExtendPluginConfig.defaultConfig().addPlugins(new TypesPlugin()))
                .run(context -> mvc(context).perform(get("/most/types")).andExpect(content().string("User,MostController,User,MostController")));
    }

    @Test
    void disabledDefaultCrudPluginLeavesCrudRoutesOut() {
        // With enableDefaultCrudPlugin(false), /most/list and /most/page disappear, while the
        // explicitly added example plugin still mounts /most/example.
        runner.withBean("extendPluginConfig", ExtendPluginConfig.class,
                        () -> ExtendPluginConfig.defaultConfig().enableDefaultCrudPlugin(false).addPlugins(new ExampleControllerPlugin()))
                .run(context -> assertThat(routes(context)).contains("/most/example").doesNotContain("/most/list", "/most/page"));
    }

    @Test
    void samePluginClassTwiceStopsStartup() {
        // Two instances of the same plugin class make context startup fail. The test asserts on
        // the failure's stack trace instead of on routes.
        runner.withBean("extendPluginConfig", ExtendPluginConfig.class,
                        () -> ExtendPluginConfig.defaultConfig().addPlugins(new ExampleControllerPlugin(), new ExampleControllerPlugin()))
                .run(context -> assertThat(context).getFailure().hasStackTraceContaining("配置了重复的插件[]"));
    }
}
