/*
 * Spring Data JPA access to the ElzaQueue table. It selects pending fund entries in id order,
 * counts and dates the entries that carry a status, and bulk-stamps a set of entries with a
 * request UUID or with a status, action and send time.
 */
package com.evnovex.pevaconnector.repository;

import com.evnovex.pevaconnector.domain.ActionEnum;
import com.evnovex.pevaconnector.domain.ElzaQueue;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ElzaQueueRepository extends JpaRepository<ElzaQueue, Long> {

    /**
     * Returns entries that have a fund and no action yet, ordered by id, with the fund fetched in
     * the same query; the Pageable caps how many rows come back.
     */
    @Query(value = "select e from ElzaQueue e join fetch e.fund where e.fund is not null and e.action is null order by e.id")
    List<ElzaQueue> findAllFundByBatchSize(Pageable pageable);

    @Query(value = "select e from ElzaQueue e where e.action = :action")
    List<ElzaQueue> findAllByAction(ActionEnum action);

    @Query(value = "select count(e) from ElzaQueue e where e.status is not null")
    long countByStatusNotNull();

    /**
     * Returns null when no entry has a status, because min over zero rows yields null.
     */
    @Query(value = "select min(e.createTime) from ElzaQueue e where e.status is not null")
    LocalDateTime findOldestBlockedCreateTime();

    @Modifying
    @Query(value = "update ElzaQueue e set e.requestId = :uuid where e in :queue")
    void updateAllUuidByListElzaQueue(UUID uuid, Collection<ElzaQueue> queue);

    /**
     * sendTime comes from the database clock via CURRENT_TIMESTAMP, not from the JVM.
     */
    @Modifying
    @Query(value = "update ElzaQueue e set e.status = :status, e.action = :action, e.sendTime = CURRENT_TIMESTAMP where e in :queue")
    void updateAllStatusByListElzaQueue(String status, ActionEnum action, Collection<ElzaQueue> queue);

}
