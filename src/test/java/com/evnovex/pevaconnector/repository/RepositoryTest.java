/*
 * Checks the repository queries on the real schema, using rows written by plain SQL. The uuid and
 * name lookups return null when nothing matches. The queue batch holds only rows that have a fund
 * and no action, in ascending id order, cut to the page size.
 */
package com.evnovex.pevaconnector.repository;

import static org.assertj.core.api.Assertions.assertThat;

import com.evnovex.pevaconnector.domain.ElzaQueue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;

// Runs on the PostgreSQL of application.yml; each test's rows are rolled back.
@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
class RepositoryTest {

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    PvFundRepository pvFundRepository;

    @Autowired
    PropertyRepository propertyRepository;

    @Autowired
    ElzaQueueRepository elzaQueueRepository;

    @Test
    void lookupsFindInsertedRowsAndNullForUnknownKeys() {
        UUID uuid = UUID.randomUUID();
        // Only uuid and fund_number are set; the lookup must map fund_number to getFundNumber.
        jdbc.update("INSERT INTO pv_fund (uuid, fund_number) VALUES (?, '7')", uuid);
        jdbc.update("INSERT INTO property (name, value) VALUES ('repository-test', 'x')");

        assertThat(pvFundRepository.findByUuid(uuid).getFundNumber()).isEqualTo("7");
        assertThat(pvFundRepository.findByUuid(UUID.randomUUID())).isNull();
        assertThat(propertyRepository.findByName("repository-test")).isNotNull();
        assertThat(propertyRepository.findByName("no-such-property")).isNull();
    }

    @Test
    void batchSkipsRowsWithoutFundOrWithActionInIdOrder() {
        // Clears rows committed by other test classes, which would otherwise join the batch; the
        // test's rollback restores them.
        jdbc.update("DELETE FROM elza_queue");
        jdbc.update("INSERT INTO pv_fund (uuid) VALUES (?)", UUID.randomUUID());
        // The highest identity value, which is the fund just inserted.
        Long fund = jdbc.queryForObject("SELECT max(id) FROM pv_fund", Long.class);
        // RETURNING id is PostgreSQL syntax; it gives each new row's generated id.
        String insert = "INSERT INTO elza_queue (fund_id, action) VALUES (?, ?) RETURNING id";
        // Five rows in this order: eligible, no fund, DISABLED, eligible, eligible; three of them
        // qualify.
        Long first = jdbc.queryForObject(insert, Long.class, fund, null);
        jdbc.queryForObject(insert, Long.class, null, null);
        jdbc.queryForObject(insert, Long.class, fund, "DISABLED");
        Long second = jdbc.queryForObject(insert, Long.class, fund, null);
        Long third = jdbc.queryForObject(insert, Long.class, fund, null);

        assertThat(ids(elzaQueueRepository.findAllFundByBatchSize(PageRequest.of(0, 10))))
                .containsExactly(first, second, third);
        // With three eligible rows and a page of two, only the lowest two ids come back, which
        // shows both the order and the limit.
        assertThat(ids(elzaQueueRepository.findAllFundByBatchSize(PageRequest.of(0, 2))))
                .containsExactly(first, second);
    }

    private static List<Long> ids(List<ElzaQueue> queue) {
        return queue.stream().map(ElzaQueue::getId).toList();
    }
}
