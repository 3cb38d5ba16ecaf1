package com.elnovex.recognizer.latest;

/**
 * The outcome of a handwriting recognition.
 */
public interface Result {

    /**
     * @return the most likely text, or an empty string when there is no candidate.
     */
    String getBestCandidate();

    /**
     * @return the candidate texts of the whole input, most likely first.
     */
    String[] getSentenceCandidates();
}
