/*
 * Declares a single callback through which an answer string is submitted.
 */
package kr.co.lorrelin.ppp.fragments;

public interface ClientQuestionListener {
	public void submitAnswer(String answer);
}
