/*
 * Looks up a Property by name through a derived Spring Data query; null when no row matches.
 */
package com.evnovex.pevaconnector.repository;

import com.evnovex.pevaconnector.domain.Property;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PropertyRepository extends JpaRepository<Property, Integer> {

    Property findByName(String name);

}
