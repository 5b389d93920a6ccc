/*
 * Runs the full example application through MockMvc against its seeded H2 data. The tests cover
 * every plugin route for User: list, page, detail, insert, update, delete, example and download.
 * @Transactional rolls each test back, so inserts and deletes never change the row count of 4 that
 * other tests expect. The last two tests build query wrappers directly, to check the conditions
 * that request parameters produce.
 */
package cn.valbenia.extend.controller.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.valbenia.extend.controller.IExtendPluginQueryWrapperHandler;
import cn.valbenia.extend.controller.plugins.CrudControllerPlugin;
import cn.valbenia.extend.controller.support.QueryType;
import cn.valbenia.extend.controller.support.RequestUtils;

import com.alibaba.excel.EasyExcel;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.annotation.Transactional;

/**
 * 示例应用（spring.factories 自动配置）上的插件接口
 */
@SpringBootTest
@AutoConfigureMockMvc
@Transactional
class ExampleApplicationTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void controllerGetsPluginRoutesAndKeepsItsOwnList() throws Exception {
        // The controller's own list wins over the CRUD plugin's list at this path.
        mvc.perform(get("/api/user/list")).andExpect(content().string("UserController.list"));
        // With size 2 there are two records on the page, while total still counts all 4 seeded
        // rows.
        mvc.perform(get("/api/user/page").param("size", "2"))
                .andExpect(jsonPath("$.records.length()").value(2))
                .andExpect(jsonPath("$.total").value(4));
    }

    @Test
    void tableEntityGetsPluginRoutes() throws Exception {
        // User carries its own @WebExtendApi(requestMapping = "/user"), so it gets routes with no
        // controller class at all.
        mvc.perform(get("/user/list")).andExpect(jsonPath("$.length()").value(4));
    }

    @Test
    void pageFiltersWithLike() throws Exception {
        // name is a LIKE field, so "o" matches two rows. With size 1, page 2 holds the second
        // match, Dora, and pages = 2 / 1 = 2.
        mvc.perform(get("/user/page").param("current", "2").param("size", "1").param("name", "o"))
                .andExpect(jsonPath("$.records[0].name").value("Dora"))
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.pages").value(2));
    }

    @Test
    void listFiltersWithRepeatedParametersAndIgnoresUnknownOnes() throws Exception {
        // city is an IN field, so the repeated values give IN (Rome, Oslo), matching three rows.
        // "unknown" is not a field and adds no condition.
        mvc.perform(get("/user/list").param("city", "Rome", "Oslo").param("unknown", "x"))
                .andExpect(jsonPath("$[*].name", Matchers.contains("Ann", "Bob", "Dora")));
        // age is a BETWEEN field, so the two values 30 and 45 act as bounds, leaving Ann and Bob.
        mvc.perform(get("/user/list").param("age", "30", "45"))
                .andExpect(jsonPath("$[*].name", Matchers.contains("Ann", "Bob")));
    }

    @Test
    void detailAnswersTheRowOr404() throws Exception {
        mvc.perform(get("/user/detail/2")).andExpect(jsonPath("$.name").value("Bob"));
        // A missing id answers 404 rather than an empty body.
        mvc.perform(get("/user/detail/99")).andExpect(status().isNotFound());
    }

    @Test
    void insertAndUpdateConvertFormFields() throws Exception {
        // Form values arrive as strings; "27" must come back as the number 27 in the age field.
        mvc.perform(post("/user/insert").param("name", "Dan").param("city", "Nice").param("age", "27")).andExpect(status().isOk());
        mvc.perform(get("/user/list").param("name", "Dan"))
                .andExpect(jsonPath("$[0].city").value("Nice"))
                .andExpect(jsonPath("$[0].age").value(27));

        // Only the sent fields change: after this update, row 1 keeps the name Ann, and row 2
        // keeps age 42.
        mvc.perform(post("/api/user/update").param("id", "1").param("age", "32")).andExpect(status().isOk());
        mvc.perform(get("/user/detail/1")).andExpect(jsonPath("$.age").value(32)).andExpect(jsonPath("$.name").value("Ann"));
        mvc.perform(get("/user/detail/2")).andExpect(jsonPath("$.age").value(42));
        // Updating an id that does not exist ends in a 500 response.
        mvc.perform(post("/user/update").param("id", "99").param("name", "X")).andExpect(status().isInternalServerError());
    }

    @Test
    void updateOfEntityWithoutTableIdFails() {
        // list/page 先为没有 Mapper 的实体建好表信息
        RequestUtils.toQueryWrapper(Collections.emptyMap(), NoTableId.class);
        // NoTableId has an id field but no @TableId and no mapper, so the update cannot find its
        // key and fails with this message.
        assertThatThrownBy(() -> new CrudControllerPlugin().update(new MockHttpServletRequest(), NoTableId.class)).hasMessage("操作失败，未设置ID");
    }

    /**
     * A bare entity with no table annotations, used only to reach the missing-ID failure.
     */
    static class NoTableId {
        private Long id;
    }

    @Test
    void deleteRemovesTheRowOnce() throws Exception {
        mvc.perform(post("/user/delete/3")).andExpect(status().isOk());
        mvc.perform(get("/user/detail/3")).andExpect(status().isNotFound());
        // The second delete of the same id fails with 500, so deleting a missing row is an error,
        // not a no-op.
        mvc.perform(post("/user/delete/3")).andExpect(status().isInternalServerError());
    }

    @Test
    void examplePluginAnswers() throws Exception {
        mvc.perform(get("/user/example")).andExpect(content().string("I'm example，entityType = " + User.class));
        // The example plugin's delete route is also mounted under /api/user and echoes the path
        // id.
        mvc.perform(delete("/api/user/example/7")).andExpect(content().string("delete id = 7"));
    }

    @Test
    void downloadAnswersWorkbookOfFilteredRows() throws Exception {
        // The download uses the same filters as list, so name "o" limits the sheet to the two
        // matching rows.
        byte[] body = mvc.perform(get("/user/download").param("name", "o"))
                .andExpect(header().string("Content-Disposition", Matchers.containsString(".xlsx")))
                .andReturn().getResponse().getContentAsByteArray();
        // headRowNumber(0) reads the header row as data. Row 0 therefore holds the column names,
        // and column 1 runs "name", "Bob", "Dora".
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(body)).sheet().headRowNumber(0).doReadSync();
        assertThat(rows).extracting(row -> row.get(1)).containsExactly("name", "Bob", "Dora");
        assertThat(rows.get(0)).containsValues("id", "city", "age");
    }

    @Test
    void publicQueryWrapperCallsBuildTheSameConditions() {
        // LinkedHashMap fixes the order of the parameters, and so the order in which both wrappers
        // add conditions and number their parameters.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", "o");
        // A String[] value stands for a repeated request parameter, as in the repeated city
        // parameters of the list test.
        params.put("city", new String[]{"Rome", "Oslo"});
        params.put("unknown", "x");
        QueryWrapper<User> wrapper = RequestUtils.toQueryWrapper(params, User.class);
        // The anonymous class overrides nothing, so the interface's default toQueryWrapper must
        // give the same SQL and parameters as RequestUtils.
        QueryWrapper<User> handlerWrapper = new IExtendPluginQueryWrapperHandler() {
        }.toQueryWrapper(params, User.class);

        assertThat(wrapper.getSqlSegment()).contains("name LIKE", "city IN (").doesNotContain("unknown");
        assertThat(handlerWrapper.getSqlSegment()).isEqualTo(wrapper.getSqlSegment());
        assertThat(handlerWrapper.getParamNameValuePairs()).isEqualTo(wrapper.getParamNameValuePairs());
    }

    @Test
    void inAndNotInTakeEachElementAndKeepASingleValue() {
        QueryWrapper<User> wrapper = new QueryWrapper<>();
        // Each list element gets its own placeholder. A single value becomes a one-element IN, and
        // placeholder numbering carries on across calls, from 1 to 3.
        QueryType.NOT_IN.query(wrapper, "city", Arrays.asList("Rome", "Oslo"));
        QueryType.IN.query(wrapper, "name", "Ann");
        assertThat(wrapper.getSqlSegment()).isEqualTo("(city NOT IN (#{ew.paramNameValuePairs.MPGENVAL1},#{ew.paramNameValuePairs.MPGENVAL2})"
                + " AND name IN (#{ew.paramNameValuePairs.MPGENVAL3}))");
        assertThat(wrapper.getParamNameValuePairs()).containsValues("Rome", "Oslo", "Ann");
    }
}
