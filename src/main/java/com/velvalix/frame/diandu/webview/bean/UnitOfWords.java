/*
 * Describes one unit of a word book: its id, its name, a learned flag kept as a string, and the
 * words it contains. UnitOfWords itself is a plain bean, while each WordsBean can also be written
 * to and rebuilt from an Android Parcel. WordsGather holds a list of these units.
 */
package com.velvalix.frame.diandu.webview.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class UnitOfWords {
    /**
     * learned_flag is a String rather than a boolean, so any check on it compares text.
     */
    private String learned_flag;
    private String unit_id;
    private String unit_name;
    private List<WordsBean> words;

    public String getLearned_flag() {
        return learned_flag;
    }

    public String getUnit_id() {
        return unit_id;
    }

    public String getUnit_name() {
        return unit_name;
    }

    public List<WordsBean> getWords() {
        return words;
    }

    public void setLearned_flag(String learned_flag) {
        this.learned_flag = learned_flag;
    }

    public void setUnit_id(String unit_id) {
        this.unit_id = unit_id;
    }

    public void setUnit_name(String unit_name) {
        this.unit_name = unit_name;
    }

    public void setWords(List<WordsBean> words) {
        this.words = words;
    }

    /**
     * Each word carries six strings (grasp, interpretation, mp3, phonetic, word and word_id), and
     * each may be null until set.
     */
    public static class WordsBean  implements Parcelable {

        private String grasp;
        private String interpretation;
        private String mp3;
        private String phonetic;
        private String word;
        private String word_id;

        public WordsBean() {
        }

        /**
         * The field order here must match writeToParcel exactly. All six fields are strings, so a
         * swapped pair would not fail; it would silently put, for example, the mp3 value into
         * phonetic.
         */
        protected WordsBean(Parcel in) {
            grasp = in.readString();
            interpretation = in.readString();
            mp3 = in.readString();
            phonetic = in.readString();
            word = in.readString();
            word_id = in.readString();
        }

        @Override
        public int describeContents() {
            // 0 means the parcel contains no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(grasp);
            dest.writeString(interpretation);
            dest.writeString(mp3);
            dest.writeString(phonetic);
            dest.writeString(word);
            dest.writeString(word_id);
        }

        /**
         * Lets Android recreate WordsBean objects and typed arrays from a Parcel, for example when
         * a list of words is put into an Intent or Bundle.
         */
        public static final Creator<WordsBean> CREATOR = new Creator<WordsBean>() {
            @Override
            public WordsBean createFromParcel(Parcel in) {
                return new WordsBean(in);
            }

            @Override
            public WordsBean[] newArray(int size) {
                return new WordsBean[size];
            }
        };

        public String getGrasp() {
            return grasp;
        }

        public String getInterpretation() {
            return interpretation;
        }

        public String getMp3() {
            return mp3;
        }

        public String getPhonetic() {
            return phonetic;
        }

        public String getWord() {
            return word;
        }

        public String getWord_id() {
            return word_id;
        }

        public void setGrasp(String grasp) {
            this.grasp = grasp;
        }

        public void setInterpretation(String interpretation) {
            this.interpretation = interpretation;
        }

        public void setMp3(String mp3) {
            this.mp3 = mp3;
        }

        public void setPhonetic(String phonetic) {
            this.phonetic = phonetic;
        }

        public void setWord(String word) {
            this.word = word;
        }

        public void setWord_id(String word_id) {
            this.word_id = word_id;
        }
    }
}
