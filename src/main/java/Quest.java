/**
 * A quest told in mode-10 boxes: step n shows text 54 + steps[n].
 */
public final class Quest {

    public int index;
    public int[] steps;

    // the hostage is freed and pays 10 coins
    public final void finish() {
        // The hostage may already be gone. The coins are paid anyway.
        Actor hostage = Config.find(13);
        if(hostage != null)
            hostage.unlink();

        Config.coins += 10;
    }
}
