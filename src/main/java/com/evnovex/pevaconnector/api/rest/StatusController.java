/*
 * Serves GET /api/status as a JSON array built from the fund sender's status, which
 * FundSendService supplies afresh on each request. The tests read name, state, count and detail
 * from the first element.
 */
package com.evnovex.pevaconnector.api.rest;

import com.evnovex.pevaconnector.api.rest.model.StateSystem;
import com.evnovex.pevaconnector.sender.FundSendService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class StatusController {

    @Autowired
    FundSendService fundSendService;

    /**
     * The state of each running sender; a stopped sender is left out.
     */
    @GetMapping("/api/status")
    public List<StateSystem> getStatus() {
        StateSystem elza = fundSendService.getStatus();
        // List.of rejects null elements, so the null check has to come first; it turns a missing
        // status into [] instead of an exception.
        return elza == null ? List.of() : List.of(elza);
    }
}
