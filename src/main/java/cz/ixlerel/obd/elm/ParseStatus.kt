/*
 * Outcomes of a parsed ELM reply; ElmSession sets EMPTY whenever the raw reply is blank.
 */
package cz.ixlerel.obd.elm

enum class ParseStatus { OK, NO_DATA, BUS_ERROR, STOPPED, UNKNOWN_COMMAND, PROTOCOL_ERROR, TRUNCATED, EMPTY }
