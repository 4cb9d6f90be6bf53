package com.velvalix.frame.diandu.bean;

/**
 * A word's evaluation score (score, type, word): the same entry as TracksData.ScoreResult.
 */
public class EvaluateScoreResult extends TracksData.ScoreResult {
}
