/*
 * Stand-in for the JCA connector's hook for starting a backend (the connector can't be had).
 */
package com.branerix.erpln.jca;

public interface IExternalActivation
{
    /**
     * Starts the backend for an activation type "EA:<connection point name>".
     * @return the URI where the started backend takes connections; empty or null when none started
     */
    String startBackend(String activationType);
}
