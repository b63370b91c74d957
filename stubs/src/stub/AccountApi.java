package stub;

import java.util.Random;

import org.json.JSONObject;

/**
 * The stand-in's endpoints for register, log in, reset the password, the device and the real name.
 * SendSMS prints the code to the log, standing in for the SMS gateway.
 */
class AccountApi {

    static void register(StubServer server) {
        Random random = new Random();
        server.api("SendSMS", p -> {
            String code = String.format("%06d", random.nextInt(1000000));
            server.codes.put(p.getString("phone"), code);
            System.out.println("StubServer SMS to " + p.getString("phone") + ": " + code);
            return StubServer.answer(200, "发送成功");
        });
        server.api("regist", p -> {
            if (!checkCode(server, p)) {
                return StubServer.answer(400, "验证码错误");
            }
            if (server.addUser(p.getString("phone"), p.getString("Pwd")) == null) {
                return StubServer.answer(400, "该手机号已注册");
            }
            server.codes.remove(p.getString("phone"));
            return StubServer.answer(200, "注册成功");
        });
        server.api("login", p -> {
            JSONObject user = server.byPhone(p.optString("phone"));
            if (user == null || !user.getString("pwd").equals(p.optString("Pwd"))) {
                return StubServer.answer(400, "手机号或密码错误");
            }
            return StubServer.answer(200, "登录成功").put("token", user.getString("token")).put("uid", user.getString("uid"));
        });
        server.api("ecovered", p -> {
            if (!checkCode(server, p)) {
                return StubServer.answer(400, "验证码错误");
            }
            JSONObject user = server.byPhone(p.getString("phone"));
            if (user == null) {
                return StubServer.answer(400, "该手机号未注册");
            }
            server.codes.remove(p.getString("phone"));
            user.put("pwd", p.getString("Pwd"));
            return StubServer.answer(200, "修改成功").put("token", user.getString("token")).put("uid", user.getString("uid"));
        });
        server.api("stuapp", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.relogin();
            }
            server.devices.put(user.getString("uid"), new JSONObject().put("apptype", p.optString("apptype")).put("apptoken", p.optString("apptoken")));
            return StubServer.answer(200, "成功");
        });
        server.api("nameaut", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.relogin();
            }
            user.put("name", p.getString("name"));
            return StubServer.answer(200, "认证成功");
        });
    }

    private static boolean checkCode(StubServer server, JSONObject p) {
        String code = server.codes.get(p.optString("phone"));
        return code != null && code.equals(p.optString("SendCode"));
    }
}
