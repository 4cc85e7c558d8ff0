/*
 * Declares queries for server and API versions, client support and a heartbeat status report.
 */
package com.brimeno.core.client.remote;

import com.brimeno.core.client.module.vo.HeartbeatResponse;

public interface IAPICheckHandler {

   String getServerVersion();

   String getServerAPIVersion();

   String getMinAPIVersion();

   Boolean isCurrentClientSupported();

   HeartbeatResponse reportStatus();

}
