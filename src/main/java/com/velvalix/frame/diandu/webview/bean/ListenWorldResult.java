/*
 * Carries one word-listening result: a command, a unit id and a list of per-word test entries.
 * Only the nested TestListBean is Parcelable. The outer Parcel constructor reads command and then
 * unitId and leaves testList null.
 */
package com.velvalix.frame.diandu.webview.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ListenWorldResult {

    private String command;
    private String unitId;
    private List<TestListBean> testList;

    public ListenWorldResult() {
    }

    protected ListenWorldResult(Parcel in) {
        command = in.readString();
        unitId = in.readString();
    }

    public String getCommand() {
        return command;
    }

    public List<TestListBean> getTestList() {
        return testList;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setTestList(List<TestListBean> testList) {
        this.testList = testList;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    /**
     * Each entry pairs a test word with its word id, the word and an int result. writeToParcel and
     * the Parcel constructor must keep the same field order.
     */
    public static class TestListBean  implements Parcelable{

        private int result;
        private String testWord;
        private String wordId;
        private String word;

        public TestListBean() {
        }

        /**
         * Reads fields in the order writeToParcel writes them: result as an int, then testWord,
         * wordId and word. Reordering either side shifts each string into the wrong field.
         */
        protected TestListBean(Parcel in) {
            result = in.readInt();
            testWord = in.readString();
            wordId = in.readString();
            word = in.readString();
        }

        /**
         * Android uses CREATOR to rebuild entries and arrays of entries from a Parcel, for example
         * when a list of them travels in an Intent or Bundle.
         */
        public static final Creator<TestListBean> CREATOR = new Creator<TestListBean>() {
            @Override
            public TestListBean createFromParcel(Parcel in) {
                return new TestListBean(in);
            }

            @Override
            public TestListBean[] newArray(int size) {
                return new TestListBean[size];
            }
        };

        public int getResult() {
            return result;
        }

        public String getTestWord() {
            return testWord;
        }

        public String getWord() {
            return word;
        }

        public String getWordId() {
            return wordId;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public void setTestWord(String testWord) {
            this.testWord = testWord;
        }

        public void setWord(String word) {
            this.word = word;
        }

        public void setWordId(String wordId) {
            this.wordId = wordId;
        }

        @Override
        public int describeContents() {
            // Returning 0 declares that the parcel holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(result);
            dest.writeString(testWord);
            dest.writeString(wordId);
            dest.writeString(word);
        }
    }
}
