/*
 * Sets up the web shell for the admin section: one fixed path, drawer entries that point at card
 * ids on that page, a title and a user-agent tag. The user counts as signed in only while a
 * non-empty password is held in store under K_PWD. doAuth writes that password after the server
 * answers ok:true, and injectScript reads it back to mark the page's sessionStorage as logged in.
 * With no password stored, signedIn is false and injectScript returns an empty script.
 */
package com.lannodor.admin;

import android.view.Menu;
import android.view.MenuItem;

import com.lannodor.mobile.Net;
import com.lannodor.mobile.PullDrawer;
import com.lannodor.mobile.WebShellActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends WebShellActivity {

    /**
     * Store key for the admin password; signedIn, injectScript and doAuth all go through it.
     */
    private static final String K_PWD = "admin_pwd";

    @Override protected String sitePath() { return "/admin"; }
    @Override protected boolean navEnabled() { return true; }
    @Override protected String initialAnchor() { return "noticeCard"; }

    /* 抽屉菜单：项内部的 anchor 指向页面里的 id 卡片 */
    @Override protected List<PullDrawer.Item> navItems() {
        // Every entry uses the same path and differs only in its last argument, the card id. The
        // order here is the order handed to the drawer.
        List<PullDrawer.Item> list = new ArrayList<>();
        list.add(new PullDrawer.Item("◎", "概览", "公告、在线人数与站点概况", "/admin", "ovCard"));
        list.add(new PullDrawer.Item("✎", "编辑公告", "修改站点公告并发布",   "/admin", "noticeCard"));
        list.add(new PullDrawer.Item("💬", "聊天室管理", "查看房间与在线情况",   "/admin", "roomAdminCard"));
        list.add(new PullDrawer.Item("💡", "建议管理", "查看与处理用户建议",     "/admin", "sugAdminCard"));
        list.add(new PullDrawer.Item("★", "官方账号", "官方账号授予与取消",     "/admin", "offAdminCard"));
        list.add(new PullDrawer.Item("📄", "文章审核", "文章审核与发布状态",     "/admin", "artAdminCard"));
        list.add(new PullDrawer.Item("🚩", "来自手机的消息", "手机端提交的消息，查看并处理", "/admin", "reportAdminCard"));
        return list;
    }
    /* admin 无账号：给出一份占位账号信息 */
    @Override protected String accountSnapshotJson() {
        // There is no admin account, so the values are fixed. The puts use literal keys, and the
        // empty catch exists only for the checked JSONException.
        JSONObject o = new JSONObject();
        try { o.put("id","admin"); o.put("name","站点管理员"); o.put("created",""); o.put("official","1"); } catch (Exception ignore) {}
        return o.toString();
    }

    @Override protected String appTitle() { return "Lannodor 管理后台"; }
    @Override protected String loginHint() { return "请输入站点管理员密码（网页端已不提供管理员登录入口）"; }
    @Override protected boolean adminShell() { return true; }
    @Override protected String uaTag() { return "LannodorAdminMobile/1.0.0 LannodorDesktop/1.0.0"; }

    @Override protected boolean signedIn() {
        // Only the presence of the stored password is checked here; it is not re-verified against
        // the server.
        String pwd = store.get(K_PWD);
        return pwd != null && !pwd.isEmpty();
    }

    /* 把页面 sessionStorage 置为已登录并注入本地密码，隐藏登录框并显示编辑框。 */
    @Override protected String injectScript() {
        String pwd = store.get(K_PWD);
        // With no stored password, nothing is injected until doAuth has saved one.
        if (pwd == null || pwd.isEmpty()) return "";
        // The password passes through Net.jsString so that quotes or backslashes in it cannot end
        // the JS literal. The try/catch keeps a failing sessionStorage call from throwing inside
        // the page.
        return "try{sessionStorage.setItem('lannodor_admin','1');"
             + "sessionStorage.setItem('lannodor_admin_pwd'," + Net.jsString(pwd) + ");"
             + "var lb=document.getElementById('loginBox')||document.getElementById('adminLoginBox');"
             + "if(lb){lb.style.display='none';}"
             + "var eb=document.getElementById('editBox')||document.getElementById('noticeEditBox');"
             + "if(eb){eb.style.display='flex';}"
             + "}catch(e){}";
    }

    /* 校验口令：POST /api/notice {action:login,password}
       只有 ok:true 判通过；ok:false 与网络失败分别提示 */
    @Override protected void doAuth(String loginId, String password, String code, AuthCallback cb) {
        // The blocking request runs on pool, so cb is called from a pool thread. loginId and code
        // are not used.
        pool.execute(new Runnable() { public void run() {
            try {
                JSONObject q = new JSONObject();
                q.put("action", "login");
                q.put("password", password);
                JSONObject r = Net.postJson(System.getProperty("lannodor.site", "https://site.example") + "/api/notice", q, 15000);
                // optBoolean is false when ok is missing, so an empty or unexpected body counts as
                // a wrong password. For example, {"ok":false} shows the wrong-password text, and a
                // postJson result with error "net" shows the network message instead.
                if (r.optBoolean("ok")) {
                    // The password is stored only on success, so signedIn turns true only after
                    // the server accepts it.
                    store.put(K_PWD, password);
                    cb.onSuccess("验证通过");
                } else if ("net".equals(r.optString("error", ""))) {
                    cb.onFailure("网络异常，未能连接站点（" + r.optString("message", "timeout") + "）");
                } else {
                    cb.onFailure("管理员密码不正确");
                }
            } catch (Exception e) { cb.onFailure("登录失败：" + e.getClass().getSimpleName()); }
        }});
    }

    /* 三点菜单只留退出 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { menu.add("退出管理登录"); return true; }
    /**
     * Any menu item, and only one is ever added, logs out.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { logout(); return true; }
}
