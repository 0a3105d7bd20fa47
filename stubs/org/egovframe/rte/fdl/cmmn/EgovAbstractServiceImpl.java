package org.egovframe.rte.fdl.cmmn;

/**
 * Stand-in for eGovFrame's EgovAbstractServiceImpl (not served by Maven Central): the base type of
 * the library's session helpers, which use none of its members.
 */
public abstract class EgovAbstractServiceImpl {
}
