/*
 * Runs the whole connector on a random port against an ELZA server application started in the same
 * JVM. Each test fills pv_fund and elza_queue by SQL and forces a send cycle by restarting the
 * sender. It then polls the queue, ELZA's funds, the meters and the REST endpoints. The context,
 * database and ELZA's funds persist across tests; only the queue is emptied before each one.
 * Settings a test changes on ConfigElza are restored in finally blocks.
 */
package com.evnovex.pevaconnector.sender;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnovex.elzastub.ElzaServerApplication;
import com.evnovex.elzastub.FundServiceImpl;
import com.evnovex.pevaconnector.config.ConfigElza;
import com.evnovex.pevaconnector.domain.PvFund;
import com.evnovex.pevaconnector.repository.PvFundRepository;

import cz.tacr.elza.ws.types.v1.Fund;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

// The service as it runs, against the ELZA stand-in started in this JVM.
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "elza.username=admin", "elza.password=admin",
        "peva.institution-id=ROOT", "peva.internal-code=ROOT-#{#fundNumber}",
        "peva.departments[0].name=Main", "peva.departments[0].admin-users=root-dept-user",
        "peva.institutions[0].institution-id=INST", "peva.institutions[0].username=inst-login",
        "peva.institutions[0].internal-code=NAD-#{#fundNumber}",
        "peva.institutions[0].admin-users=inst-user", "peva.institutions[0].admin-groups=inst-group",
        "peva.institutions[0].departments[0].name=Archive",
        "peva.institutions[0].departments[0].admin-users=dept-user",
        "peva.institutions[0].departments[1].name=",
        "peva.institutions[0].departments[1].admin-users=blank-user",
        "peva.fund.default-scopes=SCOPE", "peva.fund.default-admin-users=default-user",
        "peva.fund.default-admin-groups=default-group"})
class FundSendServiceTest {

    // Static because the property-source method runs before the context and the test instance
    // exist.
    static ConfigurableApplicationContext elza;

    @DynamicPropertySource
    static void elzaUrl(DynamicPropertyRegistry registry) {
        // The ELZA server must already run here, before the connector's context is built, so that
        // its port is known. Port 0 picks a free port, which is read back from local.server.port.
        elza = ElzaServerApplication.start("--server.port=0");
        registry.add("elza.url", () -> "http://localhost:" + elza.getEnvironment().getProperty("local.server.port"));
    }

    @Autowired
    FundSendService fundSendService;

    @Autowired
    ElzaApiClient elzaApiClient;

    @Autowired
    ConfigElza configElza;

    @Autowired
    PvFundRepository pvFundRepository;

    @Autowired
    MeterRegistry meterRegistry;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    TestRestTemplate rest;

    @BeforeEach
    void emptyQueue() {
        // Each test counts only its own rows. pv_fund rows and ELZA funds from earlier tests
        // remain, so every fund gets a random UUID.
        jdbc.update("DELETE FROM elza_queue");
    }

    @Test
    void sendCreatesNewFundsAndUpdatesExistingOne() {
        // Fund 200 already exists in ELZA with its own id and uuid, so the send must update it
        // instead of creating a second fund.
        Fund existing = new Fund();
        existing.setFundName("Old name");
        existing.setFundNumber("200");
        existing.setInstitutionIdentifier("INST");
        elza.getBean(FundServiceImpl.class).createFund(existing);
        // Department Archive of INST; the queue scope S does not reach ELZA, which gets the
        // default scope instead.
        queue(fund("INST", "100", "New", "Archive", null), "S");
        queue(fund("INST", "200", "Renamed", null, null), "S");
        // ROOT matches peva.institution-id, so the root-level template applies.
        queue(fund("ROOT", "300", "Root", null, null), "S");

        cycle();
        await(() -> queued() == 0);

        Fund created = elzaFund("INST", "100");
        // The template NAD-#{#fundNumber} filled with fund number 100.
        assertThat(created.getInternalCode()).isEqualTo("NAD-100");
        assertThat(created.getScopes().getIdentifier()).containsExactly("SCOPE");
        assertThat(created.getAdminUsers().getIdentifier()).containsExactly("dept-user");
        // Archive configures no groups, so the institution's inst-group applies.
        assertThat(created.getAdminGroups().getIdentifier()).containsExactly("inst-group");
        assertThat(elzaFund("ROOT", "300").getInternalCode()).isEqualTo("ROOT-300");
        Fund updated = elzaFund("INST", "200");
        assertThat(updated.getFundName()).isEqualTo("Renamed");
        assertThat(updated.getId()).isEqualTo(existing.getId());
        assertThat(updated.getUuid()).isEqualTo(existing.getUuid());
        assertThat(meterRegistry.get("queue.count").counter().count()).isEqualTo(3);
        List<Map<String, Object>> status = rest.getForObject("/api/status", List.class);
        assertThat(status.get(0)).containsEntry("name", "ELZA").containsEntry("state", "OK")
                .containsEntry("count", 3);
    }

    @Test
    void refusedFundIsMarkedAndOtherScopeWaitsForItsOwnBatch() {
        // Funds 400 and 402 share scope A. Fund 401 alone has scope B and an empty name, which
        // ELZA refuses.
        queue(fund("INST", "400", "First", null, null), "A");
        UUID refused = fund("INST", "401", "", null, null);
        queue(refused, "B");
        queue(fund("INST", "402", "Third", null, null), "A");

        cycle();
        // The refused row stays queued, so the wait is on the failure gauge instead of the queue
        // length.
        await(() -> meterRegistry.get("queue.count_failed").gauge().value() == 1);

        Map<String, Object> row = jdbc.queryForMap("SELECT q.status, q.action FROM elza_queue q");
        assertThat(queued()).isEqualTo(1);
        // The fault's message, user message and detail joined into one string.
        assertThat(row.get("status")).isEqualTo("Message: Fund has no name., UserMessage: Fund has no name., "
                + "Detail: fundNumber: 401");
        // With disableIfError false, the refused row stays eligible for the next batch.
        assertThat(row.get("action")).isNull();
        assertThat(elzaFund("INST", "400")).isNotNull();
        assertThat(elzaFund("INST", "402")).isNotNull();
        List<Map<String, Object>> status = rest.getForObject("/api/status", List.class);
        assertThat(status.get(0)).containsEntry("state", "ERROR")
                .containsEntry("detail", "Fund has no name.");
        // The same gauge read through the actuator, whose JSON lists the measurement as value 1.0.
        assertThat(rest.getForObject("/actuator/metrics/queue.count_failed", Map.class).toString())
                .contains("value=1.0");

        // The next cycle fails on the same row again and now marks it DISABLED, which the batch
        // query then skips.
        configElza.setDisableIfError(true);
        try {
            cycle();
            await(() -> "DISABLED".equals(jdbc.queryForObject("SELECT action FROM elza_queue", String.class)));
        } finally {
            configElza.setDisableIfError(false);
        }
    }

    @Test
    void wrongPasswordFailsTheCycle() {
        queue(fund("INST", "500", "Fund", null, null), "S");
        configElza.setPassword("wrong");
        // init is called again so the client logs in with the changed password; the finally block
        // does the same to restore the working login.
        elzaApiClient.init();
        try {
            cycle();
            // The login fails before any fund is sent, so the row's status stays null.
            await(() -> "Failed to send login request to Elza.".equals(fundSendService.getStatus().getDetail()));
            assertThat(fundSendService.getStatus().getState()).isEqualTo("ERROR");
            assertThat(jdbc.queryForObject("SELECT status FROM elza_queue", String.class)).isNull();
        } finally {
            configElza.setPassword("admin");
            elzaApiClient.init();
        }
    }

    @Test
    void stopEndsTheSender() {
        fundSendService.stop();
        try {
            // isRunning is false at once, while the worker thread may still be finishing; the wait
            // ends when no thread's stack shows FundSendService.run.
            assertThat(fundSendService.isRunning()).isFalse();
            await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> List.of(stack).toString()
                    .contains(FundSendService.class.getName() + ".run(")));
        } finally {
            fundSendService.start();
        }
    }

    @Test
    void adminsComeFromDepartmentThenInstitutionThenDefaults() {
        // Department name Archive matches; Archive has no groups, so the groups come from INST.
        assertAdmins(fund("INST", "1", "F", "Archive", null), "dept-user", "inst-group");
        // The department number is matched against department names too.
        assertAdmins(fund("INST", "1", "F", "Other", "Archive"), "dept-user", "inst-group");
        // INST's username identifies it as well.
        assertAdmins(fund("inst-login", "1", "F", null, null), "inst-user", "inst-group");
        // Empty department values do not match the blank-named department that holds blank-user.
        assertAdmins(fund("INST", "1", "F", "", ""), "inst-user", "inst-group");
        // ROOT's department Main matches; the root level has no groups, so the default group
        // applies.
        assertAdmins(fund("ROOT", "1", "F", "Main", null), "root-dept-user", "default-group");
        // Archive exists only under INST, so ROOT falls back to the defaults.
        assertAdmins(fund("ROOT", "1", "F", "Archive", null), "default-user", "default-group");
        // An unknown institution gets the defaults, whatever its department.
        assertAdmins(fund("OTHER", "1", "F", "Main", null), "default-user", "default-group");
    }

    private void assertAdmins(UUID uuid, String user, String group) {
        PvFund pvFund = pvFundRepository.findByUuid(uuid);
        assertThat(fundSendService.resolveAdminUsers(pvFund)).containsExactly(user);
        assertThat(fundSendService.resolveAdminGroups(pvFund)).containsExactly(group);
    }

    // A restart runs a cycle at once; the running sender would wait 60 s after an empty queue.
    private void cycle() {
        fundSendService.stop();
        fundSendService.start();
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 100 ms up to 150 times, about 15 s; the final assert fails the test on
        // timeout.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private UUID fund(String institution, String number, String name, String departmentName, String departmentNumber) {
        UUID uuid = UUID.randomUUID();
        jdbc.update("INSERT INTO pv_fund (uuid, institution_identifier, fund_number, fund_name, department_name, "
                + "department_number) VALUES (?, ?, ?, ?, ?, ?)", uuid, institution, number, name,
                departmentName, departmentNumber);
        return uuid;
    }

    private void queue(UUID fund, String scope) {
        // INSERT … SELECT finds the fund id by uuid; an unknown uuid inserts nothing.
        jdbc.update("INSERT INTO elza_queue (fund_id, scope) SELECT id, ? FROM pv_fund WHERE uuid = ?", scope, fund);
    }

    private long queued() {
        return jdbc.queryForObject("SELECT count(*) FROM elza_queue", Long.class);
    }

    private Fund elzaFund(String institution, String number) {
        // Finds the fund among ELZA's current funds by institution and number; gives null if there
        // is none.
        return elza.getBean(FundServiceImpl.class).getFunds().stream()
                .filter(f -> f.getInstitutionIdentifier().equals(institution) && f.getFundNumber().equals(number))
                .findFirst().orElse(null);
    }
}
