// Stands in for the ELZA server, which can't be had here: its form login and REST fund search.
package com.evnovex.elzastub;

import cz.tacr.elza.controller.vo.FieldValueFilter;
import cz.tacr.elza.controller.vo.FilterType;
import cz.tacr.elza.controller.vo.FindFundsResult;
import cz.tacr.elza.controller.vo.FondsFieldName;
import cz.tacr.elza.controller.vo.OperationCompareType;
import cz.tacr.elza.controller.vo.SearchParams;
import cz.tacr.elza.ws.types.v1.Fund;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ElzaRestController {

    private static final String USER = "user";

    private final FundServiceImpl fundService;

    private final String username;

    private final String password;

    public ElzaRestController(FundServiceImpl fundService, @Value("${elza-server.username:admin}") String username,
            @Value("${elza-server.password:admin}") String password) {
        this.fundService = fundService;
        this.username = username;
        this.password = password;
    }

    // A session cookie marks the logged-in user.
    @PostMapping("/login")
    public ResponseEntity<Void> login(@RequestParam String username, @RequestParam String password,
            HttpServletRequest request) {
        if (!this.username.equals(username) || !this.password.equals(password)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        request.getSession(true).setAttribute(USER, username);
        return ResponseEntity.ok().build();
    }

    @PostMapping("/api/v1/fund/search")
    public ResponseEntity<FindFundsResult> searchFunds(@RequestBody SearchParams params, HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute(USER) == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        List<Fund> matches = fundService.getFunds().stream()
                .filter(f -> params.getFilters().stream().allMatch(filter -> matches(f, filter)))
                .toList();
        int offset = params.getOffset() == null ? 0 : params.getOffset();
        int size = params.getSize() == null ? matches.size() : params.getSize();
        List<cz.tacr.elza.controller.vo.Fund> page = matches.stream().skip(offset).limit(size)
                .map(f -> new cz.tacr.elza.controller.vo.Fund().id(Integer.valueOf(f.getId())).uuid(f.getUuid()))
                .toList();
        return ResponseEntity.ok(new FindFundsResult().funds(page).totalCount(matches.size()));
    }

    // Only FIELD_VALUE filters comparing with EQ on the institution code or the fund number are known.
    private static boolean matches(Fund fund, FieldValueFilter filter) {
        if (filter.getFilterType() != FilterType.FIELD_VALUE || filter.getOperation() != OperationCompareType.EQ) {
            return false;
        }
        String value = filter.getField().getFieldName() == FondsFieldName.INSTITUTION_CODE
                ? fund.getInstitutionIdentifier() : fund.getFundNumber();
        return Objects.equals(value, filter.getValue());
    }
}
