// Stand-in for the product's fork of an XMPP client library (not served by any registry): a message stanza,
// with the product's own fields fileType and file.
package other.melody.ejabberd.packet;

public class Message extends Packet {
    public enum Type { normal, chat, groupchat, headline, error }

    private Type type = Type.normal;
    private String subject;
    private String body;
    private String thread;
    private String fileType;
    private String file;

    public Message() {
    }

    public Message(String to, Type type) {
        setTo(to);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder(open("message", type.name()));
        elem(sb, "subject", subject);
        elem(sb, "body", body);
        elem(sb, "thread", thread);
        elem(sb, "filetype", fileType);
        elem(sb, "file", file);
        return sb.append(close("message")).toString();
    }
}
