package cost;

/**
 * What Cost reports back while a purchase runs, and the UTF-8 soft-key labels of its pages.
 */
public interface CostListener {

    /** "点播" / "返回": the page that offers to send. */
    byte[] sendLeftSoftKey = { (byte) 0xE7, (byte) 0x82, (byte) 0xB9, (byte) 0xE6, (byte) 0x92, (byte) 0xAD };
    byte[] sendRightSoftKey = { (byte) 0xE8, (byte) 0xBF, (byte) 0x94, (byte) 0xE5, (byte) 0x9B, (byte) 0x9E };
    /** "确定" / "返回": the confirmation pages. */
    byte[] confirmLeftSoftKey = { (byte) 0xE7, (byte) 0xA1, (byte) 0xAE, (byte) 0xE5, (byte) 0xAE, (byte) 0x9A };
    byte[] confirmRightSoftKey = sendRightSoftKey;

    void remindProcess(int current, int total, int step);

    /** code 0 done, 1 error, 3 not finished, 4 given up. */
    void remindResult(int code, String message);

    void changeSmsData(int baseCount, String smsText, int fixedStep);
}
