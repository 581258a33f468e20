/*
 * Stand-in for the JCA connector's connection points manager (the connector can't be had): the
 * factory holds one and hands it out; the plug-in calls no member of it.
 */
package com.branerix.erpln.util;

public class ConnectionPointsManager
{
}
