/*
 * Runs a background sender that moves queued funds from the elza_queue table into ELZA. start
 * registers Micrometer meters and launches a thread that runs run, which repeatedly calls
 * sendToElza. Each cycle reads one batch through prepareListElzaQueue, logs in, looks each fund up
 * by institution and fund number, and creates it or updates it through the SOAP FundService.
 * finishSending then deletes the rows on success, or stamps them with an error status on failure.
 * The sending thread, getStatus and the gauges share the failure state in exception, errorAtEpoch
 * and the dedup counters; stop sets STOP_REQUEST, wakes the loop and waits until it reports
 * STOPPED.
 */
package com.evnovex.pevaconnector.sender;

import com.evnovex.pevaconnector.api.rest.model.StateSystem;
import com.evnovex.pevaconnector.common.ThreadStatus;
import com.evnovex.pevaconnector.config.ConfigElza;
import com.evnovex.pevaconnector.config.ConfigPeva;
import com.evnovex.pevaconnector.config.ConfigPevaDepartment;
import com.evnovex.pevaconnector.config.ConfigPevaInstitution;
import com.evnovex.pevaconnector.constants.MetricConstants;
import com.evnovex.pevaconnector.domain.ActionEnum;
import com.evnovex.pevaconnector.domain.ElzaQueue;
import com.evnovex.pevaconnector.domain.PvFund;
import com.evnovex.pevaconnector.repository.ElzaQueueRepository;
import com.evnovex.pevaconnector.repository.PvFundRepository;

import cz.tacr.elza.controller.vo.FindFundsResult;
import cz.tacr.elza.controller.vo.SearchParams;
import cz.tacr.elza.ws.core.v1.CoreServiceException;
import cz.tacr.elza.ws.core.v1.FundService;
import cz.tacr.elza.ws.types.v1.ErrorDescription;
import cz.tacr.elza.ws.types.v1.Fund;
import cz.tacr.elza.ws.types.v1.FundIdentifiers;
import cz.tacr.elza.ws.types.v1.IdentifierList;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.ImmutableTag;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;

import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.SmartLifecycle;
import org.springframework.data.domain.PageRequest;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.CollectionUtils;

@Service
public class FundSendService implements SmartLifecycle {

    static final Logger log = LoggerFactory.getLogger(FundSendService.class);

    /**
     * Shared across cycles; with the template context only the #{...} parts of a configured
     * internal code are evaluated and the rest of the string is kept literally.
     */
    private static final ExpressionParser PARSER = new SpelExpressionParser();
    private static final TemplateParserContext TEMPLATE_CONTEXT = new TemplateParserContext();

    @Autowired
    ElzaQueueRepository elzaQueueRepository;

    @Autowired
    PvFundRepository pvFundRepository;

    @Autowired
    FundServiceClient fundServiceClient;

    @Autowired
    ElzaApiClient elzaApiClient;

    @Autowired
    TransactionTemplate transactionTemplate;

    @Autowired
    ConfigElza configElza;

    @Autowired
    ConfigPeva configPeva;

    /**
     * Reported as the system name by getStatus.
     */
    private final String SYS_NAME = "ELZA";

    /**
     * Last failure of the current streak, or null once a cycle ends without error; volatile
     * because getStatus and the gauges read it from other threads.
     */
    private volatile Exception exception;

    /**
     * Moment the current failure streak began; it is set only when exception changes from null to
     * a value, so later failures in the same streak keep the original start.
     */
    private final AtomicLong errorAtEpoch = new AtomicLong(-1);

    /**
     * Stays null until the first cycle, which makes getLastCheck report -1.
     */
    private AtomicLong lastCheckEpoch;

    private AtomicLong lastSuccessEpoch;

    /**
     * start and stop set RUNNING and STOP_REQUEST; only the sender loop sets STOPPED, when it
     * exits.
     */
    private ThreadStatus status;

    /**
     * The sender loop holds this monitor for its whole life and releases it only inside lock.wait,
     * which is when stop can enter and notify.
     */
    private final Object lock = new Object();

    /**
     * Size of the batch in the current cycle; run reads it to decide whether to wait, and
     * finishSending adds it to the sent counter.
     */
    private int sentRecords;

    private static final Iterable<Tag> meterTag = List.of(new ImmutableTag("name", "elza"));

    private MeterRegistry meterRegistry;

    private Gauge gaugeLastCheck;

    private Gauge gaugeLastSuccess;

    private Gauge gaugeErrorAt;

    private Counter counter;

    private Gauge gaugeDisabledCount;

    /**
     * Ids of queue rows marked DISABLED; the count_disabled gauge reports its size.
     */
    private Set<Long> disabledItems = new HashSet<>();

    // Wait interval of the sender and its upper bound while errors repeat.
    private static final long BACKOFF_BASE_SECONDS = 60;

    /**
     * Worked through nextWaitSeconds, the cap is reached on the fifth identical failure, where 60
     * << 4 = 960 is cut to 900.
     */
    private static final long BACKOFF_MAX_SECONDS = 900;

    // Deduplicates repeated identical errors so a persistent failure warns instead of spamming error logs.
    private String lastErrorSignature;

    /**
     * Number of consecutive failures with the same signature; it drives the backoff in
     * nextWaitSeconds.
     */
    private int repeatedErrorCount;

    private Counter errorCounter;

    private Gauge gaugeFailedCount;

    /**
     * Number of queue rows with a non-null status, refreshed by updateQueueGauges.
     */
    private final AtomicLong failedCount = new AtomicLong(0);

    private Gauge gaugeOldestBlockedAge;

    /**
     * Age in seconds of the oldest blocked row, or -1 when there is none.
     */
    private final AtomicLong oldestBlockedAgeSeconds = new AtomicLong(-1);

    /**
     * Only the registry comes through the constructor; the other dependencies are field-injected
     * afterwards, so meters are registered later, in start.
     */
    public FundSendService(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    /**
     * Resets the gauge-backed state before binding gauges to it, so a restart after stop begins
     * from zero. It then seeds disabledItems from rows already DISABLED in the database, so the
     * gauge counts rows left by earlier runs. Gauges read their values lazily whenever they are
     * scraped.
     */
    private void registerMetrics() {
        gaugeLastCheck = Gauge
                .builder("queue.last_check", this, comp -> comp.getLastCheck())
                .tags(meterTag).register(meterRegistry);
        gaugeLastSuccess = Gauge
                .builder("queue.last_success", this,
                        comp -> comp.getLastSuccess())
                .tags(meterTag).register(meterRegistry);
        gaugeErrorAt = Gauge
                .builder("queue.error_at", this, comp -> comp.getErrorAt())
                .tags(meterTag).register(meterRegistry);
        counter = Counter.builder("queue.count").tags(meterTag).register(meterRegistry);
        errorCounter = Counter.builder("queue.error_count").tags(meterTag).register(meterRegistry);
        disabledItems.clear();
        gaugeDisabledCount = Gauge.builder("queue.count_disabled", disabledItems, Set::size)
                .tags(meterTag).register(meterRegistry);
        failedCount.set(0);
        gaugeFailedCount = Gauge.builder("queue.count_failed", failedCount, AtomicLong::get)
                .tags(meterTag).register(meterRegistry);
        oldestBlockedAgeSeconds.set(-1);
        gaugeOldestBlockedAge = Gauge
                .builder("queue.oldest_blocked_age", oldestBlockedAgeSeconds, AtomicLong::get)
                .tags(meterTag).register(meterRegistry);

        // execute may return null, which is why the emptiness check also covers null.
        List<ElzaQueue> disabled =
                transactionTemplate.execute(t -> elzaQueueRepository.findAllByAction(ActionEnum.DISABLED));
        if (!CollectionUtils.isEmpty(disabled)) {
            for (ElzaQueue item : disabled) {
                disabledItems.add(item.getId());
            }
        }
    }

    /**
     * Removes each meter that registerMetrics added; stop calls this before the loop has finished.
     */
    private void unregisterMetrics() {
        meterRegistry.remove(gaugeLastCheck);
        meterRegistry.remove(gaugeLastSuccess);
        meterRegistry.remove(gaugeErrorAt);
        meterRegistry.remove(counter);
        meterRegistry.remove(gaugeDisabledCount);
        meterRegistry.remove(errorCounter);
        meterRegistry.remove(gaugeFailedCount);
        meterRegistry.remove(gaugeOldestBlockedAge);
    }

    /**
     * Elapsed time since the last check, in the units of MetricConstants.getNow, or -1 before the
     * first cycle.
     */
    private double getLastCheck() {
        return lastCheckEpoch == null ? -1 : MetricConstants.getNow() - lastCheckEpoch.get();
    }

    private double getLastSuccess() {
        return lastSuccessEpoch == null ? -1 : MetricConstants.getNow() - lastSuccessEpoch.get();
    }

    /**
     * Creates the holder on first use, so the gauges report -1 until a cycle has run.
     */
    private void updateLastCheckNow() {
        if (lastCheckEpoch == null) {
            lastCheckEpoch = new AtomicLong(MetricConstants.getNow());
        } else {
            lastCheckEpoch.set(MetricConstants.getNow());
        }
    }

    private void updateLastSuccessNow() {
        if (lastSuccessEpoch == null) {
            lastSuccessEpoch = new AtomicLong(MetricConstants.getNow());
        } else {
            lastSuccessEpoch.set(MetricConstants.getNow());
        }
    }

    /**
     * Age of the current failure streak, or -1 while no failure is recorded.
     */
    private double getErrorAt() {
        return exception == null ? -1 : MetricConstants.getNow() - errorAtEpoch.get();
    }

    // Logs the first failure of a streak with a full stack trace and downgrades identical repeats to a one-line warning,
    // so a persistent error does not flood the logs.
    private void logErrorDeduped(String context, Throwable e) {
        // The class name plus the message identifies an error. Two timeouts with the same text
        // count as repeats, while a different message resets the count to 1 and logs a full stack
        // trace again.
        String signature = e.getClass().getName() + ": " + e.getMessage();
        if (!Objects.equals(signature, lastErrorSignature)) {
            log.error(context, e);
            lastErrorSignature = signature;
            repeatedErrorCount = 1;
        } else {
            repeatedErrorCount++;
            log.warn("{} (repeated {}x, backing off): {}", context, repeatedErrorCount,
                    e.getMessage());
        }
        // errorCounter stays null until registerMetrics has run.
        if (errorCounter != null) {
            errorCounter.increment();
        }
    }

    /**
     * Called after a successful cycle, so the next failure is logged in full and the backoff
     * starts again from the base interval.
     */
    private void clearErrorTracking() {
        lastErrorSignature = null;
        repeatedErrorCount = 0;
    }

    // Normally the base interval; backs off exponentially only while a failure streak is ongoing.
    private long nextWaitSeconds() {
        // A first failure (count 1) still waits 60 s. Count 2 gives a shift of 1 and 120 s, count
        // 3 gives 240 s, count 4 gives 480 s, and count 5 gives 960 s, capped at 900.
        if (exception == null || repeatedErrorCount <= 1) {
            return BACKOFF_BASE_SECONDS;
        }
        int shift = Math.min(repeatedErrorCount - 1, 8);
        return Math.min(BACKOFF_MAX_SECONDS, BACKOFF_BASE_SECONDS << shift);
    }

    // Refreshes the queue gauges: number of rows with an error status and age of the oldest blocked row.
    private void updateQueueGauges() {
        // Each query runs in its own transaction. A failure is only traced, so the gauges keep
        // their previous values and the loop is not affected.
        try {
            Long stuck = transactionTemplate.execute(s -> elzaQueueRepository.countByStatusNotNull());
            failedCount.set(stuck == null ? 0 : stuck);

            LocalDateTime oldest =
                    transactionTemplate.execute(s -> elzaQueueRepository.findOldestBlockedCreateTime());
            // max(0, ...) keeps the age from going negative when the stored time lies ahead of the
            // local clock.
            oldestBlockedAgeSeconds.set(oldest == null ? -1
                    : Math.max(0, Duration.between(oldest, LocalDateTime.now()).getSeconds()));
        } catch (Exception e) {
            log.trace("Could not refresh queue gauges: {}", e.getMessage());
        }
    }

    /**
     * Returns true only when a non-empty batch was sent completely; it returns false for an empty
     * queue or a failed batch. An empty queue also clears exception, so getStatus leaves the ERROR
     * state. sentRecords is reset first so that run sees 0 when there is nothing to send.
     */
    public boolean sendToElza() {
        sentRecords = 0;
        List<ElzaQueue> elzaQueue = prepareListElzaQueue();
        if (CollectionUtils.isEmpty(elzaQueue)) {
            exception = null;
            log.trace("Elza queue is empty.");
        } else {
            sentRecords = elzaQueue.size();
            log.trace("Elza queue contains {} records.", elzaQueue.size());
            String status = sendToElzaFunds(elzaQueue);
            return finishSending(status, elzaQueue);
        }
        return false;
    }

    /**
     * Logs in once per batch, then converts each PvFund into a SOAP Fund and stops at the first
     * fund that fails, returning that fund's status text. finishSending writes this status to
     * every row of the batch, including rows whose funds ELZA had already accepted. Login happens
     * outside the try, so a login failure propagates to run and no row gets a status.
     */
    private String sendToElzaFunds(List<ElzaQueue> elzaQueue) {
        log.debug("Logging to ELZA...");
        elzaApiClient.login();
        FundService fundService = fundServiceClient.get();

        log.debug("Sending to ELZA {} funds from elza_queue.", elzaQueue.size());
        for (ElzaQueue item : elzaQueue) {
            PvFund pvFund = item.getFund();
            Fund fund = new Fund();
            // This local UUID is replaced by ELZA's own when the fund already exists there.
            fund.setUuid(pvFund.getUuid().toString());
            fund.setFundName(pvFund.getFundName());
            fund.setFundNumber(pvFund.getFundNumber());
            fund.setDateRange(pvFund.getDateRange());
            fund.setInstitutionIdentifier(pvFund.getInstitutionIdentifier());
            fund.setInternalCode(resolveInternalCode(pvFund));
            fund.setRulesetCode(pvFund.getRulesetCode());
            fund.setMark(pvFund.getMark());
            log.debug(
                    "Sending to ELZA fund for institution: {} with fundNumber: {} and name: {}.",
                    pvFund.getInstitutionIdentifier(), pvFund.getFundNumber(),
                    pvFund.getFundName());
            // Default scopes are attached to each fund, but only when the list is configured and
            // non-empty.
            if (configPeva.getFund() != null && configPeva.getFund().getDefaultScopes() != null
                    && !configPeva.getFund().getDefaultScopes().isEmpty()) {
                IdentifierList identifierList = new IdentifierList();
                identifierList.getIdentifier().addAll(configPeva.getFund().getDefaultScopes());
                fund.setScopes(identifierList);
            }
            try {
                createOrUpdateFund(fundService, fund, pvFund);
            } catch (Exception e) {
                if (exception == null) {
                    errorAtEpoch.set(MetricConstants.getNow());
                }
                exception = e;
                return createErrorStatus(e);
            }
        }

        // The exception is cleared only once the whole batch has been sent, so a failure streak
        // keeps its start in errorAtEpoch even when earlier funds of a failing batch succeed.
        exception = null;
        return null;
    }

    // Resolves the internal code template from the matching institution (or the root config) and evaluates it as a
    // SpEL template with fundNumber in the variable scope.
    private String resolveInternalCode(PvFund fund) {
        // A matched institution always supplies the template, even when its own template is null,
        // in which case the result is null and the root template is not consulted. For example, a
        // template FN-#{#fundNumber} with fund number 12 evaluates to FN-12.
        ConfigPevaInstitution inst = findInstitution(fund.getInstitutionIdentifier());
        String spelInternalCode = null;
        if (inst != null) {
            spelInternalCode = inst.getInternalCode();
        } else {
            spelInternalCode = configPeva.getInternalCode();
        }
        if (spelInternalCode != null) {
            StandardEvaluationContext context = new StandardEvaluationContext();
            context.setVariable("fundNumber", fund.getFundNumber());
            return PARSER.parseExpression(spelInternalCode, TEMPLATE_CONTEXT)
                    .getValue(context, String.class);
        }
        return null;
    }

    // Precedence: department -> institution -> default fund config -> none.
    // The admin user/group strings are passed through as configured.
    List<String> resolveAdminUsers(PvFund fund) {
        ConfigPevaDepartment dept = findDepartment(fund);
        if (dept != null && !CollectionUtils.isEmpty(dept.getAdminUsers())) {
            return dept.getAdminUsers();
        }
        ConfigPevaInstitution inst = findInstitution(fund.getInstitutionIdentifier());
        if (inst != null && !CollectionUtils.isEmpty(inst.getAdminUsers())) {
            return inst.getAdminUsers();
        }
        return configPeva.getFund() == null ? null : configPeva.getFund().getDefaultAdminUsers();
    }

    /**
     * Uses the same precedence as resolveAdminUsers, applied to groups.
     */
    List<String> resolveAdminGroups(PvFund fund) {
        ConfigPevaDepartment dept = findDepartment(fund);
        if (dept != null && !CollectionUtils.isEmpty(dept.getAdminGroups())) {
            return dept.getAdminGroups();
        }
        ConfigPevaInstitution inst = findInstitution(fund.getInstitutionIdentifier());
        if (inst != null && !CollectionUtils.isEmpty(inst.getAdminGroups())) {
            return inst.getAdminGroups();
        }
        return configPeva.getFund() == null ? null : configPeva.getFund().getDefaultAdminGroups();
    }

    /**
     * Matches on either the institution id or the username; the first institution in configuration
     * order wins.
     */
    private ConfigPevaInstitution findInstitution(String institutionId) {
        if (institutionId == null || configPeva.getInstitutions() == null) {
            return null;
        }
        for (ConfigPevaInstitution i : configPeva.getInstitutions()) {
            if (institutionId.equals(i.getInstitutionId())
                    || institutionId.equals(i.getUsername())) {
                return i;
            }
        }
        return null;
    }

    // Finds the configured department of the fund's institution (or of the root config). A department is matched if
    // its configured name equals either the fund's department name or its department number. Returns null when the
    // fund has no department or no configured department matches.
    ConfigPevaDepartment findDepartment(PvFund fund) {
        // A fund with neither a department name nor a department number never gets a department.
        String departmentName = fund.getDepartmentName();
        String departmentNumber = fund.getDepartmentNumber();
        if (departmentName == null && departmentNumber == null) {
            return null;
        }
        String institutionId = fund.getInstitutionIdentifier();
        ConfigPevaInstitution inst = findInstitution(institutionId);
        List<ConfigPevaDepartment> departments;
        if (inst != null) {
            departments = inst.getDepartments();
        } else if (Objects.equals(institutionId, configPeva.getInstitutionId())
                || Objects.equals(institutionId, configPeva.getUsername())) {
            departments = configPeva.getDepartments();
        } else {
            departments = null;
        }
        if (departments == null) {
            return null;
        }
        for (ConfigPevaDepartment d : departments) {
            if (matchesDepartment(d, departmentName, departmentNumber)) {
                return d;
            }
        }
        return null;
    }

    /**
     * A department with a blank configured name never matches. A configured name of 12 matches a
     * fund whose department number is 12, whatever its department name.
     */
    private static boolean matchesDepartment(ConfigPevaDepartment d, String departmentName,
            String departmentNumber) {
        String configured = d.getName();
        if (configured == null || configured.isBlank()) {
            return false;
        }
        return configured.equals(departmentName) || configured.equals(departmentNumber);
    }

    // Sets the resolved admin users/groups on the ELZA Fund object, only when some are configured.
    private void setAdmins(Fund fund, PvFund pvFund) {
        IdentifierList adminUsers = toIdentifierList(resolveAdminUsers(pvFund));
        if (adminUsers != null) {
            fund.setAdminUsers(adminUsers);
        }
        IdentifierList adminGroups = toIdentifierList(resolveAdminGroups(pvFund));
        if (adminGroups != null) {
            fund.setAdminGroups(adminGroups);
        }
    }

    /**
     * Returns null for a null or empty list, so setAdmins leaves that field unset instead of
     * sending an empty list.
     */
    private static IdentifierList toIdentifierList(List<String> values) {
        if (CollectionUtils.isEmpty(values)) {
            return null;
        }
        IdentifierList list = new IdentifierList();
        list.getIdentifier().addAll(values);
        return list;
    }

    /**
     * Looks the fund up through the REST search by institution and fund number. More than one hit
     * throws, which fails the whole batch. No hit creates the fund together with its admins;
     * exactly one hit updates it.
     */
    private void createOrUpdateFund(FundService fundService, Fund fund, PvFund pvFund) {

        log.debug("Searching in ELZA for institution: {}, fund: {}.",
                fund.getInstitutionIdentifier(), fund.getFundNumber());
        SearchParams searchParams = elzaApiClient.createSearchParams(fund.getInstitutionIdentifier(),
                fund.getFundNumber());
        FindFundsResult result = elzaApiClient.getFundsApi().fundSearchFunds(searchParams);

        log.debug("Found {} funds in ELZA for institution: {}, fund: {}.",
                result.getTotalCount(), fund.getInstitutionIdentifier(), fund.getFundNumber());
        if (result.getTotalCount() > 1) {
            throw new RuntimeException(
                    "More than one fund found in ELZA for institution: " + fund.getInstitutionIdentifier()
                            + ", fund: " + fund.getFundNumber());
        } else if (result.getTotalCount() == 0) {
            // Admins are resolved only on creation, so later updates do not change the admin users
            // or groups in ELZA.
            setAdmins(fund, pvFund);
            log.debug("Creating fund in ELZA for institution: {}, fund: {}.",
                    fund.getInstitutionIdentifier(), fund.getFundNumber());
            FundIdentifiers fundId = fundService.createFund(fund);
            log.debug(
                    "Created fund in ELZA for institution: {}, fund: {}. Fund id in Elza: {}, UUID: {}",
                    fund.getInstitutionIdentifier(), fund.getFundNumber(), fundId.getId(),
                    fundId.getUuid());
        } else {
            cz.tacr.elza.controller.vo.Fund fundInElza = result.getFunds().get(0);
            log.debug("Updating fund in ELZA for institution: {}, fund: {}, id in Elza: {}.",
                    fund.getInstitutionIdentifier(), fund.getFundNumber(), fundInElza.getId());
            // Copying ELZA's UUID and id makes the update target the existing record instead of
            // the local UUID.
            if (fundInElza.getUuid() != null) {
                fund.setUuid(fundInElza.getUuid());
            }
            if (fundInElza.getId() != null) {
                fund.setId(fundInElza.getId().toString());
            }
            fundService.updateFund(fund);
        }
    }

    /**
     * Builds the text stored as the rows' status, for example Message: m, UserMessage: u, Detail:
     * d for a CoreServiceException, and logs the error through the dedup logic.
     */
    private String createErrorStatus(Exception e) {
        StringBuilder statusBuilder = new StringBuilder();
        statusBuilder.append("Message: ").append(e.getMessage());
        if (e instanceof CoreServiceException cse) {
            ErrorDescription faultInfo = cse.getFaultInfo();
            if (faultInfo != null) {
                statusBuilder.append(", UserMessage: ").append(faultInfo.getUserMessage());
                statusBuilder.append(", Detail: ").append(faultInfo.getDetail());
            }
        } else if (e instanceof SOAPFaultException sfe) {
            SOAPFault faultInfo = sfe.getFault();
            if (faultInfo != null) {
                statusBuilder.append(", Code: ").append(faultInfo.getFaultCode());
                statusBuilder.append(", FaultString: ").append(faultInfo.getFaultString());
            }
        }
        logErrorDeduped("Error calling Elza service.", e);
        return statusBuilder.toString();
    }

    /**
     * Reads the first batchSize rows in one transaction and keeps only the head scope. When the
     * first row has no request id, the kept rows get one fresh UUID inside the same transaction;
     * rows that already carry one keep it.
     */
    private List<ElzaQueue> prepareListElzaQueue() {
        return transactionTemplate.execute(t -> {
            List<ElzaQueue> elzaQueue = filterByScope(elzaQueueRepository
                    .findAllFundByBatchSize(PageRequest.of(0, configElza.getBatchSize())));
            if (CollectionUtils.isEmpty(elzaQueue)) {
                log.debug("No funds to be send to Elza");
                return elzaQueue;
            }
            log.debug("Reading {} record(s) from elza_queue.", elzaQueue.size());
            if (elzaQueue.get(0).getRequestId() == null) {
                elzaQueueRepository.updateAllUuidByListElzaQueue(UUID.randomUUID(), elzaQueue);
            }
            return elzaQueue;
        });
    }

    // Sends only the batch's head scope; the rest stay queued for the next cycle.
    private List<ElzaQueue> filterByScope(List<ElzaQueue> elzaQueue) {
        if (elzaQueue.isEmpty()) {
            return elzaQueue;
        }
        String scope = elzaQueue.get(0).getScope();
        return elzaQueue.stream().filter(i -> Objects.equals(i.getScope(), scope)).toList();
    }

    /**
     * On success it deletes the rows, adds the batch size to the counter and removes the rows from
     * the disabled set. On failure it writes the status and, when disableIfError is set, the
     * DISABLED action; otherwise the action is null. It returns true only on success.
     */
    private boolean finishSending(String status, List<ElzaQueue> elzaQueue) {
        return transactionTemplate.execute(t -> {
            if (status == null) {
                elzaQueueRepository.deleteAll(elzaQueue);
                counter.increment(sentRecords);
                for (ElzaQueue item : elzaQueue) {
                    disabledItems.remove(item.getId());
                }
                return true;
            } else {
                ActionEnum action;
                if (configElza.isDisableIfError()) {
                    action = ActionEnum.DISABLED;
                    for (ElzaQueue item : elzaQueue) {
                        disabledItems.add(item.getId());
                    }
                } else {
                    action = null;
                }
                elzaQueueRepository.updateAllStatusByListElzaQueue(status, action, elzaQueue);
                log.debug("Set status (error message) for {} record(s) to elza_queue.",
                        elzaQueue.size());
                return false;
            }
        });
    }

    /**
     * Loops while status is RUNNING and holds the lock throughout. The loop waits after an empty
     * or failed cycle but starts the next batch at once after a successful one, so a backlog
     * drains without pauses. Errors thrown outside the per-fund try, such as login or database
     * failures, are caught here.
     */
    public void run() {
        log.debug("Starting Elza send service sender.");

        synchronized (lock) {
            log.debug("Elza send service, status: {}.", status);
            while (status == ThreadStatus.RUNNING) {
                log.trace("Activating Elza sender ...");
                boolean wait = true;
                try {
                    updateLastCheckNow();
                    boolean sendNextJob = sendToElza();
                    updateLastCheckNow();
                    // Waiting is skipped only when a non-empty batch was sent completely.
                    if (!sendNextJob || sentRecords <= 0) {
                        wait = true;
                    } else {
                        wait = false;
                    }
                    // Success timestamps are set only when the whole cycle ended without an error.
                    if (exception == null) {
                        updateLastSuccessNow();
                        clearErrorTracking();
                    }

                } catch (Exception ex) {
                    if (exception == null) {
                        errorAtEpoch.set(MetricConstants.getNow());
                    }
                    exception = ex;
                    logErrorDeduped("Elza send failed.", ex);
                }
                // The gauges are refreshed every cycle, including after failures.
                updateQueueGauges();

                if (wait) {
                    try {
                        long waitSeconds = nextWaitSeconds();
                        log.trace("Suspending Elza sender for {} s ...", waitSeconds);
                        // wait releases the monitor, so stop's notifyAll can wake the loop early;
                        // after any wake-up the status check decides whether another cycle runs.
                        lock.wait(waitSeconds * 1000);
                    } catch (InterruptedException e) {
                        log.error(e.getMessage());
                        break;
                    }
                }
            }
            // Marking the loop STOPPED and notifying releases stop, which is polling for this
            // status.
            status = ThreadStatus.STOPPED;
            lock.notifyAll();
        }

        log.debug("Finished Elza send service sender.");
    }

    /**
     * Returns null unless the loop is RUNNING. Otherwise it returns OK, or ERROR with the streak
     * age and message while a failure is recorded.
     */
    public StateSystem getStatus() {
        if (isRunning()) {
            StateSystem state = new StateSystem().name(SYS_NAME).lastCheck((long) getLastCheck())
                    .count((long) counter.count());
            if (exception != null) {
                return state.state("ERROR").errorAt((long) getErrorAt())
                        .detail(exception.getMessage());
            } else {
                return state.state("OK");
            }
        }
        return null;
    }

    @Override
    public void start() {
        log.info("Starting Elza send service...");

        // When sending is disabled, no meters are registered and no thread is started.
        if (!configElza.getSend().isEnabled()) {
            log.info("Elza send service is disabled.");
            status = ThreadStatus.STOPPED;
            return;
        }

        // Meters are registered before the thread starts because the loop uses the counters, and
        // the status is set to RUNNING first so the loop enters its first cycle.
        registerMetrics();
        status = ThreadStatus.RUNNING;
        new Thread(() -> {
            try {
                run();
            } catch (Exception e) {
                // Logs any exception that escapes run, so it does not end the thread silently.
                log.error("Elza send service failed.", e);
            }
        }).start();
        log.info("Elza send service is started.");
    }

    @Override
    public void stop() {
        log.info("Stopping Elza send service...");
        // Validate.isTrue throws IllegalArgumentException when the service is not RUNNING.
        Validate.isTrue(status == ThreadStatus.RUNNING);

        status = ThreadStatus.STOP_REQUEST;
        unregisterMetrics();
        // Wakes a waiting loop, then polls every 100 ms until the loop reports STOPPED; an
        // interrupt ends the wait early.
        synchronized (lock) {
            lock.notifyAll();
            while (status != ThreadStatus.STOPPED) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    log.error(e.getMessage());
                    break;
                }
            }
        }
        log.info("Elza send service is stopped.");
    }

    @Override
    public boolean isRunning() {
        // STOP_REQUEST already counts as not running, so getStatus returns null during shutdown.
        return status == ThreadStatus.RUNNING;
    }



}
