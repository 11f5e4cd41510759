/*
 * Source of log lines that can also be configured and recovered from saved progress.
 */
package com.sensorsdata.logagent.reader;

import com.sensorsdata.logagent.common.Configurable;
import com.sensorsdata.logagent.common.Recoverable;

public interface Reader
    extends Configurable, Recoverable
{
    ReaderLogEntry readLine() throws Exception;
    void close();
}
