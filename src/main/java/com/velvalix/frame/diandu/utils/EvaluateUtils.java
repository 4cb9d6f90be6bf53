/*
 * Turns evaluation data into playback and scoring beans. A group's sentences become one
 * PlayTrackInfo with a TracksData entry per sentence, which is either returned as an object or
 * serialized to JSON with Gson. Per-word results from the iFlytek evaluator become score entries.
 * Each method builds fresh lists and leaves its inputs unchanged. The two sentence mappings differ
 * only in where the book and chapter ids come from and in how a malformed number is handled.
 */
package com.velvalix.frame.diandu.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.iflytek.ise.result.entity.Word;
import com.velvalix.frame.diandu.bean.EvaluateGroup;
import com.velvalix.frame.diandu.bean.EvaluateScoreResult;
import com.velvalix.frame.diandu.bean.EvaluateSentence;
import com.velvalix.frame.diandu.bean.PlayTrackInfo;
import com.velvalix.frame.diandu.bean.TracksData;
import com.velvalix.frame.diandu.config.AppConfig;

import java.util.ArrayList;
import java.util.List;


public class EvaluateUtils {

    /**
     * Returns false at the first checked sentence whose score is null or empty, and true
     * otherwise. An empty list returns true because the loop bound size()-1 is then negative.
     */
    public static boolean hasAllScores(List<EvaluateSentence> list){
        for(int i =0;i<list.size()-1;i++){
            if(list.get(i).getScore()==null||TextUtils.isEmpty(list.get(i).getScore()))
                return false;
        }
        return true;
    }

    /**
     * Copies the group id and name into every track, and the sentence text into both text and
     * evaluateText. The book and chapter ids are applied exactly as the caller passes them. A
     * non-numeric date or score throws NumberFormatException out of this method.
     */
    public static PlayTrackInfo toPlayTrackInfo(EvaluateGroup group, String book_id, String chapterId){
        PlayTrackInfo trackInfo = new PlayTrackInfo();
        List<EvaluateSentence> sentences = group.getSentences();
        trackInfo.setBook_id(book_id);
        List<TracksData> tracksDatas = new ArrayList<>();
        for(int i =0;i<sentences.size();i++){
            TracksData tracksData = new TracksData();
            tracksData.setG_id(group.getG_id());
            tracksData.setName(group.getName());
            tracksData.setText(sentences.get(i).getText());
            tracksData.setJump_page(sentences.get(i).getJump_page());
            tracksData.setEvaluateText(sentences.get(i).getText());
            // A date stays at the TracksData default when the sentence has none; otherwise the
            // string is parsed as a double.
            if(sentences.get(i).getStr_date()!=null)
            tracksData.setStr_date(Double.parseDouble(sentences.get(i).getStr_date()));
            if(sentences.get(i).getEnd_date()!=null)
            tracksData.setEnd_date(Double.parseDouble(sentences.get(i).getEnd_date()));
            tracksData.setFile_path(sentences.get(i).getFile_path());
            tracksData.setS_id(sentences.get(i).getS_id());
            tracksData.setChapter_id(chapterId);
            // The score is parsed as a double and then truncated toward zero, so "87.6" becomes 87
            // and "-0.5" becomes 0.
            if(sentences.get(i).getScore()!=null)
                tracksData.setScore((int) Double.parseDouble(sentences.get(i).getScore()));
            // Inserting at index i is the same as appending, because the list already holds
            // exactly i tracks.
            tracksDatas.add(i,tracksData);
        }
        trackInfo.setTracks(tracksDatas);
        return trackInfo;
    }

    /**
     * Same mapping as toPlayTrackInfo, but the book id comes from AppConfig.bookId and the
     * chapter id from the group.
     */
    public static  String toJsonString(EvaluateGroup group){

        // Stays empty when any date or score fails to parse. The catch only prints the stack
        // trace, so callers get "" rather than partial JSON. Only NumberFormatException is caught;
        // other exceptions still propagate.
        String json ="";
        try{
            PlayTrackInfo trackInfo = new PlayTrackInfo();
            List<EvaluateSentence> sentences = group.getSentences();
            trackInfo.setBook_id(AppConfig.bookId);
            List<TracksData> tracksDatas = new ArrayList<>();
            for(int i =0;i<sentences.size();i++){
                TracksData tracksData = new TracksData();
                tracksData.setG_id(group.getG_id());
                tracksData.setName(group.getName());
                tracksData.setText(sentences.get(i).getText());
                tracksData.setJump_page(sentences.get(i).getJump_page());
                tracksData.setEvaluateText(sentences.get(i).getText());
                if(sentences.get(i).getStr_date()!=null)
                    tracksData.setStr_date(Double.parseDouble(sentences.get(i).getStr_date()));
                if(sentences.get(i).getEnd_date()!=null)
                    tracksData.setEnd_date(Double.parseDouble(sentences.get(i).getEnd_date()));
                tracksData.setFile_path(sentences.get(i).getFile_path());
                tracksData.setS_id(sentences.get(i).getS_id());
                tracksData.setChapter_id(group.getChapterId());
                if(sentences.get(i).getScore()!=null)
                    tracksData.setScore((int) Double.parseDouble(sentences.get(i).getScore()));
                tracksDatas.add(i,tracksData);
            }
            trackInfo.setTracks(tracksDatas);
            Gson gson = new Gson();
            json = gson.toJson(trackInfo);
        }catch(NumberFormatException e){
            e.printStackTrace();
        }
        return  json;
    }

    /**
     * Builds one score entry per Word, in list order, taking its total_score and content and
     * marking every entry with type "0". An empty list gives an empty result.
     */
    public static List<TracksData.ScoreResult> toScoreResults(ArrayList<Word> words){

        ArrayList<TracksData.ScoreResult> tracksDatas = new ArrayList<>();
        for(int i =0;i<words.size();i++){
            TracksData.ScoreResult  tracksData = new TracksData.ScoreResult();
            tracksData.setScore(words.get(i).total_score);
            tracksData.setType("0");
            tracksData.setWord(words.get(i).content);
            tracksDatas.add(i,tracksData);
        }
        return  tracksDatas;
    }

    /**
     * Same mapping as toScoreResults but into EvaluateScoreResult beans, so both result types
     * carry identical score, word and type values for the same input.
     */
    public static List<EvaluateScoreResult> toEvaluateScoreResults(ArrayList<Word> words){

        ArrayList<EvaluateScoreResult> tracksDatas = new ArrayList<>();
        for(int i =0;i<words.size();i++){
            EvaluateScoreResult tracksData = new EvaluateScoreResult();
            tracksData.setScore(words.get(i).total_score);
            tracksData.setType("0");
            tracksData.setWord(words.get(i).content);
            tracksDatas.add(i,tracksData);
        }
        return  tracksDatas;
    }
}
