/*
 * A plain bean that is read from and written to JSON, holding the agent id, an original id, the
 * agent context, the source progress, a target, a status and a message. toString renders the bean
 * as JSON through the shared DEFAULT_OBJECT_MAPPER, so a logged entry shows the same form that the
 * mapper produces elsewhere.
 */
package com.sensorsdata.logagent.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sensorsdata.logagent.LogAgentContext;
import com.sensorsdata.logagent.progress.SourceProgress;

/**
 * What the agent posts to the service and reads back: the instance id, the progress and target
 * kept by the service, and a status (1 means the service refused this agent, see message).
 */
public class LogAgentServiceInfoEntry {

    private String id;
    private String originalId;
    private LogAgentContext context;
    private SourceProgress sourceProgress;
    private String target;
    /**
     * An int field, so it reads 0 until setStatus is called or JSON supplies a value.
     */
    private int status;
    private String message;

    @Override
    public String toString() {
        // Jackson builds the JSON from the public getters, so the nested context and progress are
        // rendered through their own getters.
        try {
            return Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // The checked JsonProcessingException becomes an unchecked one, so callers of toString
            // never have to catch it.
            throw new IllegalStateException("Can't write json", e);
        }
    }

    public String getId() {
        return id;
    }

    public String getOriginalId() {
        return originalId;
    }

    public LogAgentContext getContext() {
        return context;
    }

    public SourceProgress getSourceProgress() {
        return sourceProgress;
    }

    public String getTarget() {
        return target;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public void setContext(LogAgentContext context) {
        this.context = context;
    }

    public void setSourceProgress(SourceProgress sourceProgress) {
        this.sourceProgress = sourceProgress;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
