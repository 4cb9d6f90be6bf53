package com.velvalix.frame.diandu.bean;

/**
 * 单词评测得分 (score, type, word): the same entry as TracksData.ScoreResult.
 */
public class EvaluateScoreResult extends TracksData.ScoreResult {
}
