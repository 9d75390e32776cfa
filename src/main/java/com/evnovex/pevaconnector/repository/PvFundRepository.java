/*
 * Finds a PvFund by its UUID through a derived Spring Data query; null when no row matches.
 */
package com.evnovex.pevaconnector.repository;

import com.evnovex.pevaconnector.domain.PvFund;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PvFundRepository extends JpaRepository<PvFund, Long> {

    PvFund findByUuid(UUID uuid);

}
