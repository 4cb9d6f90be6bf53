/*
 * Prepares letter material from words. Words are split into single-character strings, non-letters
 * are dropped, and duplicate words are removed from a list. A shuffled pool of letter choices is
 * built from an answer's letters plus random lowercase distractors, with buildLetterOptions
 * relying on fillRandomIndices to pick distinct distractor positions.
 */
package com.velvalix.frame.diandu.utils;

import android.text.TextUtils;

import com.velvalix.frame.diandu.bean.Spelldata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SpellUtils {

    /**
     * Returns null, not an empty list, for null or empty input. Otherwise it gives one string per
     * char, so a character outside the Basic Multilingual Plane is split into its two surrogate
     * halves.
     */
    public static ArrayList<String> splitChars(String str){
        if(TextUtils.isEmpty(str)){
            return null;
        }
        String singleStr = "";
        ArrayList<String> singleList;
        singleList = new ArrayList<>();
        char[] charArray = str.toCharArray();
        for (int i = 0; i <charArray.length ; i++) {
            singleStr = "" + charArray[i];
            singleList.add(singleStr);
        }
        return singleList;
    }

    /**
     * Example: the answer ["c","a","t","a"] deduplicates to ["c","a","t"], and the 26-letter pool
     * loses those three, leaving 23. Then 14 distinct random distractors are drawn so the choices
     * number 17, they are shuffled, and an empty string is appended, giving 18 entries. The "" is
     * added after the shuffle, so it is always the last element.
     */
    public static ArrayList<String> buildLetterOptions(ArrayList<String> spellAnswer){
        ArrayList<String> distinctList = new ArrayList<>();
        ArrayList<String> letterList  = new ArrayList<>();
        ArrayList<String> optionList  = new ArrayList<>();
        String str = "abcdefghijklmnopqrstuvwxyz";
        char[] charArray = str.toCharArray();
        HashSet<String> set = new HashSet<>();
        for(String ms:spellAnswer){
            // HashSet.add returns false for a repeat, so distinctList keeps the first occurrences
            // in answer order.
            if(set.add(ms)){
                distinctList.add(ms);
            }
        }

        char currentChar;
        String singleStr;
        for(String t:distinctList){
            if(t.toCharArray()[0] >= 'A'&&t.toCharArray()[0] <= 'Z'){
                currentChar = (char) (t.toCharArray()[0] + 32);
                singleStr = ""+currentChar;
            }
        }
        for (int i = 0; i <charArray.length ; i++) {
            singleStr = "" + charArray[i];
            letterList.add(singleStr);
        }
        // Walking backwards keeps remove(i) from shifting entries that have not been visited yet.
        for (int i = letterList.size()-1;i >=0;i--){
            if(distinctList.contains(letterList.get(i))){
                letterList.remove(i);
            }
        }
        HashSet<Integer> randIndexSet = new HashSet<>();
        int randNum = 17-distinctList.size();
        fillRandomIndices(0,letterList.size(),randNum,randIndexSet);
        for(int index:randIndexSet){
            String letter = letterList.get(index);
            optionList.add(letter);
        }
        optionList.addAll(distinctList);
        Collections.shuffle(optionList);
        optionList.add("");
        return optionList;
    }

    /**
     * Adds random ints from start (inclusive) to end (exclusive) into the caller's set until it
     * holds randNum values; entries already in the set count toward that total. The do-while runs
     * at least once when the guard passes, so a randNum of zero or less still adds one index.
     * Nothing is added when end is below start or randNum exceeds possibLen+1.
     */
    public static void fillRandomIndices(int start,int end,int randNum,HashSet<Integer> set){

        int possibLen = end - start;
        if(randNum<=possibLen+1&&end>=start) {
            do {
                set.add((int) (Math.random()*possibLen) + start);
            } while (set.size() < randNum);
        }
    }

    /**
     * Keeps the first occurrence of each word_id and removes later ones in place. Scanning j
     * downward from the end lets removals happen without skipping elements, and the outer bound is
     * re-read as the list shrinks.
     */
    public static void removeDuplicateWords(List<Spelldata> list) {
        for (int i = 0;i <list.size()-1;i++){
            for(int j = list.size()-1;j > i;j--){
                if(list.get(j).getWord_id().equals(list.get(i).getWord_id())){
                    list.remove(j);
                }
            }
        }
    }

    /**
     * Keeps only ASCII letters, in order, one string each. Because && binds tighter than ||, the
     * test is two separate range checks.
     */
    public static ArrayList<String> extractLetters(String str){

        ArrayList<String> strList  = new ArrayList<>();
        char[] charArray = str.toCharArray();
        for (int i = 0;i < charArray.length;i++){
            if (charArray[i] <= 'z' && charArray[i]>= 'a' || charArray[i] <= 'Z' && charArray[i] >= 'A'){
                strList.add(""+charArray[i]);
            }
        }
        return  strList;
    }

    public static String stripNonLetters(String str){

        // Example: "it's 2 me" becomes "itsme".
        return str.replaceAll("[^a-zA-Z]","");
    }

}
