/*
 * Acts as a sample user-account service. Login, account change, logout, achievement-step and
 * cloud-load calls each open a dialog through SampleDialogCallback.showDialog. The button the user
 * taps picks a fixed JSON reply, which Yodo1BridgeUtils.sendMessage delivers to the named game
 * object and callback. Leaderboard, achievement, save, submit and video calls only write a log
 * line. The two boolean queries always return true. No state is kept between calls, so each call's
 * reply depends only on the button pressed.
 */
package com.drateno.android.sdk.helper;

import com.drateno.bridge.api.Yodo1BridgeUtils;
import com.drateno.bridge.interfaces.Yodo1UserAccountInterface;

public class Yodo1SampleAccount implements Yodo1UserAccountInterface {

    /**
     * 登录（示例：弹窗选择登录结果并回调给游戏）
     * @param loginType 登录类型
     * @param extra 附加信息
     * @param gameObject 回调的游戏对象
     * @param callback 回调函数名
     */
    @Override
    public void login(int loginType, String extra, String gameObject, String callback) {
        // The dialog text shows loginType and extra, but the replies do not depend on them.
        // Success sends resulType 3001 with code 1 and a fixed sample profile under "data".
        // Failure sends code 0 with error_code 11, and cancel sends code 2 with error_code 0.
        SampleDialogCallback.showDialog("loginType:" + loginType + "  extra:" + extra, "成功", (dialog, which) -> {
            String message = "{\"resulType\":3001,\"code\":1,\"error_code\":0,\"data\":{\"playerId\":\"000000000\",\"userId\":11111111,\"nickName\":\"yodo1\",\"level\":0,\"age\":10,\"gender\":1,\"gameServerId\":\"001\",\"thirdpartyChannel\":2}}";
            Yodo1BridgeUtils.sendMessage(gameObject,callback,message);
        }, "失败", (dialog, which) -> {
            // 登录失败
            String message = "{\"resulType\":3001,\"code\":0,\"error_code\":11}";
            Yodo1BridgeUtils.sendMessage(gameObject,callback,message);
        }, "取消", (dialog, which) -> {
            // 取消登录
            String message = "{\"resulType\":3001,\"code\":2,\"error_code\":0}";
            Yodo1BridgeUtils.sendMessage(gameObject,callback,message);
        });
    }

    @Override
    public void changeAccount(int loginType, String extra, String gameObject, String callback) {
        // The replies match login(int, ...) exactly except that resulType is 3003 instead of 3001.
        SampleDialogCallback.showDialog("loginType:" + loginType + "  extra:" + extra, "成功", (dialog, which) -> {
            String message = "{\"resulType\":3003,\"code\":1,\"error_code\":0,\"data\":{\"playerId\":\"000000000\",\"userId\":11111111,\"nickName\":\"yodo1\",\"level\":0,\"age\":10,\"gender\":1,\"gameServerId\":\"001\",\"thirdpartyChannel\":2}}";
            Yodo1BridgeUtils.sendMessage(gameObject,callback,message);
        }, "失败", (dialog, which) -> {
            // 登录失败
            String message = "{\"resulType\":3003,\"code\":0,\"error_code\":11}";
            Yodo1BridgeUtils.sendMessage(gameObject,callback,message);
        }, "取消", (dialog, which) -> {
            // 取消登录
            String message = "{\"resulType\":3003,\"code\":2,\"error_code\":0}";
            Yodo1BridgeUtils.sendMessage(gameObject,callback,message);
        });
    }


    @Override
    public void logout(String gameObject, String callback) {
        // Logout replies carry no "data" object, only resulType 3002, code and error_code. The
        // codes are the same as login: 1 for success, 0 with error_code 11 for failure, 2 for
        // cancel.
        SampleDialogCallback.showDialog("logout", "成功", (dialog, which) -> {
            String message = "{\"resulType\":3002,\"code\":1,\"error_code\":0}";
            Yodo1BridgeUtils.sendMessage(gameObject,callback,message);
            // 注销成功回调
        }, "失败", (dialog, which) -> {
            String message = "{\"resulType\":3002,\"code\":0,\"error_code\":11}";
            Yodo1BridgeUtils.sendMessage(gameObject,callback,message);
            // 注销失败回调
        }, "取消", (dialog, which) -> {
            String message = "{\"resulType\":3002,\"code\":2,\"error_code\":0}";
            Yodo1BridgeUtils.sendMessage(gameObject,callback,message);
        });
    }
    @Override
    public void sumbitUser(String data) {
        // Only logs the payload, and no reply is sent back.
        Yodo1BridgeUtils.log("sumbitUser : " + data);
    }

    @Override
    public void login(String gameObjectName, String callbackName) {
        // This overload takes no loginType or extra. Its replies are identical to login(int, ...),
        // and only the dialog text differs.
        SampleDialogCallback.showDialog("login", "成功", (dialog, which) -> {
            String message = "{\"resulType\":3001,\"code\":1,\"error_code\":0,\"data\":{\"playerId\":\"000000000\",\"userId\":11111111,\"nickName\":\"yodo1\",\"level\":0,\"age\":10,\"gender\":1,\"gameServerId\":\"001\",\"thirdpartyChannel\":2}}";
            Yodo1BridgeUtils.sendMessage(gameObjectName,callbackName,message);
        }, "失败", (dialog, which) -> {
            // 登录失败
            String message = "{\"resulType\":3001,\"code\":0,\"error_code\":11}";
            Yodo1BridgeUtils.sendMessage(gameObjectName,callbackName,message);
        }, "取消", (dialog, which) -> {
            // 取消登录
            String message = "{\"resulType\":3001,\"code\":2,\"error_code\":0}";
            Yodo1BridgeUtils.sendMessage(gameObjectName,callbackName,message);
        });
    }

    @Override
    public boolean isLogin() {
        // Returns true whatever a dialog above reported, because no login state is recorded.
        return true;
    }

    @Override
    public boolean isCaptureSupported() {
        return true;
    }

    @Override
    public void leaderboardsOpen() {
        // This and the following game-service calls only log their arguments, so no callback ever
        // reaches the game from them.
        Yodo1BridgeUtils.log("leaderboardsOpen");
    }

    @Override
    public void updateScore(String scoreId, long score) {
        Yodo1BridgeUtils.log("updateScore,ScoreId:" + scoreId + "  score:" + score);
    }

    @Override
    public void achievementsOpen() {
        Yodo1BridgeUtils.log("achievementsOpen");
    }

    @Override
    public void achievementsUnlock(String achievementId) {
        Yodo1BridgeUtils.log("achievementsUnlock,achievementStr: " + achievementId);
    }

    @Override
    public void achievementsUnlock(String achievementId, int step) {
        Yodo1BridgeUtils.log("achievementsUnlock,achievementStr:" + achievementId + "  step:" + step);
    }

    @Override
    public void getAchievementSteps(String gameObjectName, String callbackName) {
        // This dialog has just two buttons. Neither reply has a resulType, and the two differ only
        // in code (1 versus 0) while sharing the same "data" string.
        SampleDialogCallback.showDialog("getAchievementSteps", "成功", (dialog, which) -> {
            String message = "{\"code\":1,\"data\":\"drateno number1.\"}";
            Yodo1BridgeUtils.sendMessage(gameObjectName,callbackName,message);
        }, "失败", (dialog, which) -> {
            String message = "{\"code\":0,\"data\":\"drateno number1.\"}";
            Yodo1BridgeUtils.sendMessage(gameObjectName,callbackName,message);
        });
    }

    @Override
    public void saveToCloud(String saveName, String saveValue) {
        Yodo1BridgeUtils.log("saveToCloud,saveName: " + saveName + "  saveValue:" + saveValue);
    }

    @Override
    public void loadToCloud( String saveName, String gameObjectName, String callbackName) {
        SampleDialogCallback.showDialog("loadToCloud", "成功", (dialog, which) -> {
            // The replies are fixed. Success sets saveValue and saveName to literal sample
            // strings. Failure sends code 2 with both values empty, so here code 2 means failure,
            // not the cancel it means in login.
            String message = "{\"resulType\":6001,\"code\":1,\"saveValue\":\"saveValue\",\"saveName\":\"saveName\"}";
            Yodo1BridgeUtils.sendMessage(gameObjectName,callbackName,message);
        }, "失败", (dialog, which) -> {
            String message = "{\"resulType\":6001,\"code\":2,\"saveValue\":\"\",\"saveName\":\"\"}";
            Yodo1BridgeUtils.sendMessage(gameObjectName,callbackName,message);
        });
    }

    @Override
    public void showRecordVideo() {
        Yodo1BridgeUtils.log("showRecordVideo");
    }
}
