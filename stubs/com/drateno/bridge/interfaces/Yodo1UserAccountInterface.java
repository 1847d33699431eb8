/* Stand-in for the game bridge's account interface: the methods the sample account implements. */
package com.drateno.bridge.interfaces;

public interface Yodo1UserAccountInterface {
    void login(int loginType, String extra, String gameObject, String callback);

    void changeAccount(int loginType, String extra, String gameObject, String callback);

    void logout(String gameObject, String callback);

    void sumbitUser(String data);

    void login(String gameObjectName, String callbackName);

    boolean isLogin();

    boolean isCaptureSupported();

    void leaderboardsOpen();

    void updateScore(String scoreId, long score);

    void achievementsOpen();

    void achievementsUnlock(String achievementId);

    void achievementsUnlock(String achievementId, int step);

    void getAchievementSteps(String gameObjectName, String callbackName);

    void saveToCloud(String saveName, String saveValue);

    void loadToCloud(String saveName, String gameObjectName, String callbackName);

    void showRecordVideo();
}
