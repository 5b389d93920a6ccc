/*
 * Boots the example host application. Mappers are scanned from UserMapper's package, and the
 * plugin config adds the example and Excel download plugins to the defaults. A MyBatis-Plus
 * interceptor enables H2 pagination, which the page routes in ExampleApplicationTest rely on.
 */
package cn.valbenia.extend.controller.example;

import cn.valbenia.extend.controller.ExtendPluginConfig;
import cn.valbenia.extend.controller.plugins.ExcelDownloadControllerPlugin;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例应用：宿主部分（应用类、实体、Mapper、Controller、H2 表结构）
 */
@SpringBootApplication
@MapperScan(basePackageClasses = UserMapper.class)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public ExtendPluginConfig extendPluginConfig() {
        // These two plugins add the /example and /download routes that ExampleApplicationTest
        // calls on User.
        return ExtendPluginConfig.defaultConfig().addPlugins(new ExampleControllerPlugin(), new ExcelDownloadControllerPlugin());
    }

    // H2 分页
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        // MyBatis-Plus needs this pagination inner interceptor set to the H2 dialect to limit page
        // queries and count totals. Without it, a size of 2 would not give two records with total
        // 4.
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.H2));
        return interceptor;
    }
}
