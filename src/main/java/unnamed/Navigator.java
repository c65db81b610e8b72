package unnamed;

// Talks to the game's server for the screens of the online features; its requests run away
// from the game loop and answer through GameScreen's callbacks.
public class Navigator {
    public Navigator() {}
    public void dispose() {}
    public void login(String name, String pin, GameScreen screen) {}
    public void requestProfile(GameScreen screen) {}
    public void requestRanking(int rating, String comment, GameScreen screen) {}
    public void request(int score, String device, Object name, GameScreen screen) {}
    public void requestList(String device, int mode, GameScreen screen) {}
    public void requestOperatorPage(GameScreen screen) {}
}
