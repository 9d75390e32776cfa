/*
 * JPA entity of elza_queue: one pending send of a PvFund, with a scope. The tests show that a row
 * is deleted once its fund is sent. A refused row stays, with the error text in status and, when
 * disableIfError is set, action DISABLED.
 */
package com.evnovex.pevaconnector.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.UUID;

@Entity
@Table(name = "elza_queue")
public class ElzaQueue {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lazy: the fund is loaded on first access, which needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fund_id")
    private PvFund fund;

    @Enumerated(EnumType.STRING)
    private ActionEnum action;

    /**
     * Null while the row is pending; after ELZA refuses the fund, it holds the fault text.
     */
    private String status;

    private UUID requestId;

    private String scope;

    // Set by the database when the row is inserted.
    @Column(insertable = false, updatable = false)
    private LocalDateTime createTime;

    private LocalDateTime sendTime;

    public Long getId() {
        return id;
    }

    public PvFund getFund() {
        return fund;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public String getScope() {
        return scope;
    }
}
