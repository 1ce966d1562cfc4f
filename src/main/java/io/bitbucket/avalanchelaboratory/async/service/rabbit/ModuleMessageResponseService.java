/*
 * Holds request and reply ModuleMessages in an in-memory map keyed by request UUID. Before a
 * request is sent, it is stored under its own UUID. A RESPONSE event then overwrites that entry
 * with the reply, keyed by the reply result's requestUuid, and the polling thread reads the entry
 * and deletes it.
 */
package io.bitbucket.avalanchelaboratory.async.service.rabbit;

import io.bitbucket.avalanchelaboratory.async.domain.ModuleMessage;
import io.bitbucket.avalanchelaboratory.async.event.ModuleMessageEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class ModuleMessageResponseService {

    private static final Logger log = LoggerFactory.getLogger(ModuleMessageResponseService.class);

    /**
     * Written by the listener thread and read by the polling threads.
     */
    private Map<String, ModuleMessage> requestCache;

    @PostConstruct
    public void init() {
        this.requestCache = new ConcurrentHashMap<>();
    }

    public ModuleMessage getModuleMessageFromRequestCache(String uuid) {
        return requestCache.get(uuid);
    }

    public String addModuleMessageToRequestCache(ModuleMessage moduleMessage) {
        log.debug("Adding or updating ModuleMessage: {} to request cache", moduleMessage);
        // putIfAbsent keeps the first entry for a UUID, so re-adding a request never overwrites a
        // reply already stored.
        requestCache.putIfAbsent(moduleMessage.getUuid(), moduleMessage);
        return moduleMessage.getUuid();
    }

    public void deleteModuleMessageFromRequestCache(String uuid) {
        requestCache.remove(uuid);
    }

    /**
     * Only events whose operation string equals RESPONSE reach this handler; other operations are
     * ignored here.
     */
    @EventListener(condition = "#moduleMessageEvent.operation == 'RESPONSE'")
    public void handleResponseModuleMessage(ModuleMessageEvent moduleMessageEvent){
        try {
            log.debug("Handling response module message event: {}, operation: {}", moduleMessageEvent.getMessage(), moduleMessageEvent.getOperation());
            // put replaces the pending request with the reply. A reply without a result throws
            // NullPointerException here, which is rethrown below.
            requestCache.put(moduleMessageEvent.getMessage().getResult().getRequestUuid(), moduleMessageEvent.getMessage());
        } catch (Exception exc) {
            log.error("Error in ModuleMessageResponseService->handleResponseModuleMessage()", exc);
            // Rethrown so the listener rejects the reply and the broker dead-letters it.
            throw exc;
        }
    }
}
