package com.calravel;

/**
 * One question: its text, four answers, the text of the right one, and the level table it belongs
 * to. The server's question nodes are read into it, so it keeps a public no-argument constructor.
 */
public class Question_information {
    public String question;
    public String answer1;
    public String answer2;
    public String answer3;
    public String answer4;
    public String right_answer;
    public String level;

    public Question_information() {
    }
}
