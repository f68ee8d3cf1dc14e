package cost;

/**
 * What Cost reports back while a purchase runs, and the UTF-8 soft-key labels of its pages.
 */
public interface CostListener {

    /** "确定" / "返回": the pages that ask to confirm a step (their text says to press 确定). */
    byte[] sendLeftSoftKey = { (byte) 0xE7, (byte) 0xA1, (byte) 0xAE, (byte) 0xE5, (byte) 0xAE, (byte) 0x9A };
    /**
     * Interface fields are static and final: one array per label, shared by every implementer.
     */
    byte[] sendRightSoftKey = { (byte) 0xE8, (byte) 0xBF, (byte) 0x94, (byte) 0xE5, (byte) 0x9B, (byte) 0x9E };
    /** "放弃" / "继续": the "payment not finished" page, where the left key gives up and the right goes on. */
    byte[] confirmLeftSoftKey = { (byte) 0xE6, (byte) 0x94, (byte) 0xBE, (byte) 0xE5, (byte) 0xBC, (byte) 0x83 };
    byte[] confirmRightSoftKey = { (byte) 0xE7, (byte) 0xBB, (byte) 0xA7, (byte) 0xE7, (byte) 0xBB, (byte) 0xAD };

    /**
     * Reports how far the purchase has gone.
     */
    void remindProcess(int current, int total, int step);

    /** code 0 done, 1 error, 3 not finished, 4 given up. */
    void remindResult(int code, String message);

    void changeSmsData(int baseCount, String smsText, int fixedStep);
}
