/*
 * Wraps a string payload in a Runnable: run() passes the stored data to the subclass's ack method,
 * so setData must be called before it runs or ack receives null. Equality and hash code depend
 * only on data, and canEqual lets a subclass refuse equality with other kinds.
 */
package eu.wellevex.sdklite.video.service;

public abstract class NotificationAcknowledge implements Runnable {
    private String data;

    public abstract void ack(String data);

    public String getData() {
        return this.data;
    }

    public void setData(final String data) {
        this.data = data;
    }

    @Override
    public void run() {
        this.ack(this.data);
    }

    protected boolean canEqual(final Object other) {
        return other instanceof NotificationAcknowledge;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof NotificationAcknowledge)) return false;
        final NotificationAcknowledge other = (NotificationAcknowledge) o;
        if (!other.canEqual(this)) return false;
        final Object thisData = this.getData();
        final Object otherData = other.getData();
        if (thisData == null ? otherData != null : !thisData.equals(otherData)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final Object data = this.getData();
        // Example: null data gives 59 + 43 = 102.
        return 59 + (data == null ? 43 : data.hashCode());
    }

    @Override
    public String toString() {
        return "NotificationAcknowledge(data=" + this.getData() + ")";
    }
}
