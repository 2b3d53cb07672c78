/*
 * Client for the diagnostic-ticket endpoints under one path prefix. Each public instance method
 * builds a path or JSON body and goes through call. call requires a token and sends GET or POST
 * through the shared Api instance. It turns transport errors and unsuccessful replies into a
 * Failure holding an error code and text for display. put is separate and static: it uploads a zip
 * file using the object that presign returns.
 */
package com.selraren.gtwall;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class DiagApi {
    static final String PREFIX = "/api/wall/diag";

    /**
     * A checked exception, so callers must handle it. code is a key into MESSAGES, and the message
     * is the text for display.
     */
    static final class Failure extends IOException {
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Filled once by the static block below and only read afterwards.
     */
    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        String[][] values = {
                {"auth", "登录状态失效了，重新打开问题反馈再试"},
                {"disabled", "这个账号已停用"},
                {"server", "服务器出了点问题，稍后再试"},
                {"bad_request", "提交的内容不对"},
                {"not_found", "没有这一单"},
                {"forbidden", "只有群主和管理员能看"},
                {"rate_limited", "提交得太频繁了，过一会儿再试"},
                {"too_large", "日志太大了"},
                {"bad_file", "日志包没传对，请重传"},
                {"upload_expired", "上传链接过期了，请重传"},
                {"not_uploaded", "日志还没传上去"},
                {"file_gone", "日志已经过了保存期，删掉了"},
                {"diag_off", "诊断工单暂时关着"},
                {"network", "连不上服务器"},
                {"put", "日志没传上去"}
        };
        for (String[] value : values) {
            MESSAGES.put(value[0], value[1]);
        }
    }

    /**
     * A null or unknown code falls back to a generic text, so any code the server sends still
     * produces a message.
     */
    static String message(String code) {
        String message = MESSAGES.get(code);
        return message == null ? "操作失败" : message;
    }

    private final Api api = new Api("https://service.example/captcha-api", true, false);

    JSONObject me(String token) throws Failure {
        return call("GET", "/me", null, token);
    }

    JSONObject create(String token, JSONObject body) throws Failure {
        return call("POST", "/create", body, token);
    }

    JSONObject presign(String token, long id, long size, String sha256) throws Failure {
        try {
            return call("POST", "/presign",
                    new JSONObject().put("id", id).put("size", size).put("sha256", sha256), token);
        } catch (JSONException e) {
            // A JSONException raised while building the body is reported as bad_request, not as a
            // network failure.
            throw new Failure("bad_request", message("bad_request"));
        }
    }

    JSONObject commit(String token, long id) throws Failure {
        try {
            return call("POST", "/commit", new JSONObject().put("id", id), token);
        } catch (JSONException e) {
            throw new Failure("bad_request", message("bad_request"));
        }
    }

    JSONObject feed(String token, long after) throws Failure {
        // A negative cursor is clamped to 0.
        return call("GET", "/feed?after=" + Math.max(0L, after), null, token);
    }

    JSONObject list(String token, String status, long before, String query, int limit)
            throws Failure {
        // limit is clamped to 1..50, so 0 becomes 1 and 200 becomes 50. status and query are
        // passed through Api.q. before is added only when positive, and q only when the query has
        // non-blank text.
        StringBuilder path = new StringBuilder("/list?status=")
                .append(Api.q(status))
                .append("&limit=").append(Math.max(1, Math.min(50, limit)));
        if (before > 0) {
            path.append("&before=").append(before);
        }
        if (query != null && !query.trim().isEmpty()) {
            path.append("&q=").append(Api.q(query.trim()));
        }
        return call("GET", path.toString(), null, token);
    }

    JSONObject detail(String token, long id) throws Failure {
        return call("GET", "/detail?id=" + id, null, token);
    }

    JSONObject link(String token, long id) throws Failure {
        try {
            return call("POST", "/link", new JSONObject().put("id", id), token);
        } catch (JSONException e) {
            throw new Failure("bad_request", message("bad_request"));
        }
    }

    private JSONObject call(String method, String path, JSONObject body, String token)
            throws Failure {
        // Checked before any request, so a null or empty token never reaches the network.
        if (token == null || token.isEmpty()) {
            throw new Failure("auth", message("auth"));
        }
        JSONObject response;
        try {
            // Any method other than GET is sent as a POST with the body.
            response = "GET".equals(method)
                    ? api.get(PREFIX + path, token)
                    : api.post(PREFIX + path, body, token);
        } catch (IOException e) {
            throw new Failure("network", message("network"));
        }
        // If the reply has no success flag, success is taken from Api.lastStatus() being below
        // 400. A failed reply without an error code is reported as server. The server's own
        // message is preferred over the local table.
        if (!response.optBoolean("success", Api.lastStatus() < 400)) {
            String code = response.optString("error", "");
            if (code.isEmpty()) {
                code = "server";
            }
            String text = response.optString("message", "").trim();
            throw new Failure(code, text.isEmpty() ? message(code) : text);
        }
        return response;
    }

    static void put(JSONObject presign, File file, Api.Progress progress) throws Failure {
        // A null presign object, or one without a url, fails before any upload starts.
        String url = presign == null ? "" : presign.optString("url", "");
        if (url.isEmpty()) {
            throw new Failure("put", message("put") + "（没有上传地址）");
        }
        try {
            // The method defaults to PUT. The whole file is sent as application/zip from offset 0
            // to file.length(), to the url passed through FeedbackMedia.absolute.
            Api.put(FeedbackMedia.absolute(url), presign.optString("method", "PUT"),
                    presign.optJSONObject("headers"),
                    file, "application/zip", 0L, file.length(), progress);
        } catch (IOException e) {
            // The I/O error text is appended in full-width parentheses, with a fixed word used
            // when the exception has no message.
            throw new Failure("put", message("put") + "（" + (e.getMessage() == null ?
                    "网络" : e.getMessage()) + "）");
        }
    }
}
