/*
 * Pairs one question string with its answer; both fields are public and mutable.
 */
package index.chat.activity.remit.faq;

public class FAQData {
    public String question;
    public String answer;

    public FAQData(String question, String answer){
        this.question = question;
        this.answer = answer;
    }
}
