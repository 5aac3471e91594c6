/*
 * Declares an empty class with no members or behavior.
 */
package kr.co.solledor.sasapi.engine.task;

public class TcpTask {
}
