/*
 * Servlet filter that guards requests matching configured URI and parameter patterns behind a
 * single configured user ID and password. init reads the patterns, the login page and the
 * credentials from filter init parameters. doFilter asks loginCheck, which consults patternCheck
 * and the session's login_info attribute. A request that fails is redirected to the login page
 * after its path and parameters are stored in the session. The next request that passes has those
 * saved parameters substituted once through ReplaceRequestWrapper before it continues down the
 * chain.
 */
package cx.ath.kgslab.wiki.login;

import cx.ath.kgslab.webutil.ReplaceRequestWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * JSPファイルをフィルタ処理します。
 */
public class LoginFilter implements Filter {

  /**
   * Each entry is one pattern of '&'-joined tokens, and a request is protected if any single
   * pattern matches it.
   */
  List patterns = null;
  /**
   * Path of the login page relative to the context path; only a non-empty loginPage parameter
   * replaces it.
   */
  String loginPage = "/form/login/login.jsp";
  String userId = null;
  String password = null;

  /*
   * (非 Javadoc)
   * 
   * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
   */
  public void init(FilterConfig config) throws ServletException {
    //対象となるURIのパターンを取得
    String param = config.getInitParameter("patterns");
    // Patterns are separated by spaces, tabs or newlines, so a single pattern cannot contain
    // whitespace.
    StringTokenizer tokens = new StringTokenizer(param, " \t\n");
    patterns = new ArrayList(tokens.countTokens());
    while (tokens.hasMoreTokens()) {
      String token = tokens.nextToken();
      token = token.trim();
      patterns.add(token);
    }

    //ログイン画面のURLを取得
    String page = config.getInitParameter("loginPage");
    if (page != null && page.length() > 0) {
      loginPage = page;
    }

    //ログインできるユーザIDとパスワードを取得
    userId = config.getInitParameter("userid");
    password = config.getInitParameter("password");
  }

  /*
   * (非 Javadoc)
   * 
   * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {

    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;
    // getSession() creates a session when none exists, so the attributes below always have a
    // session to go into.
    HttpSession session = req.getSession();

    // On failure the path without the context prefix is saved as filtered_action; for example,
    // /ctx/form/edit.jsp is saved as /form/edit.jsp.
    if (!loginCheck(req, session)) {
      //URLの保存
      session.setAttribute("filtered_action", req.getRequestURI().substring(
          req.getContextPath().length()));
      
      //元々のリクエストパラメータを保存
      Map map = req.getParameterMap();
      Iterator ite = map.keySet().iterator();
      // The parameter entries are copied by reference into a new HashMap, so the session holds its
      // own map while the value objects stay shared.
      Map newMap = new HashMap(map.size());
      while(ite.hasNext()) {
        String key = (String)ite.next();
        Object value = map.get(key);
        newMap.put(key, value);
      }
      session.setAttribute("filtered_params", newMap);

      StringBuffer buf = new StringBuffer();
      buf.append(req.getContextPath());
      buf.append(loginPage);
      // The redirect ends this request, and the chain is not called.
      res.sendRedirect(buf.toString());
    } else {
      Object obj = session.getAttribute("filtered_params");
      // Saved parameters replace this request's own only once and are then cleared, so later
      // requests see their real parameters.
      if(obj != null) {
        request = new ReplaceRequestWrapper(req, (Map)obj);
        session.setAttribute("filtered_params", null);
      }
      
      chain.doFilter(request, response);
    }
  }

  /*
   * (非 Javadoc)
   * 
   * @see javax.servlet.Filter#destroy()
   */
  public void destroy() {
  }

  /**
   * ログインされているかを調べます。
   * 
   * @param req HTTPのリクエスト
   * @param session JSPのセッション情報
   * @return ログインされている場合true
   */
  private boolean loginCheck(HttpServletRequest req, HttpSession session) {
    String userId = req.getParameter("userid");
    String password = req.getParameter("password");
    // Matching credentials in the request log the session in and let the request pass whatever its
    // path.
    if (userId != null && userId.equals(this.userId) && password != null
        && password.equals(this.password)) {
      //設定されたID,パスワードと一致する場合、ログインされたものとする。
      session.setAttribute("login_info", userId);
    } else {
      //対象パターンでない場合、またはすでにログインされている場合は、ログインされたものとする。
      if (patternCheck(req) && session.getAttribute("login_info") == null) {
        return false;
      }
    }

    return true;
  }

  /**
   * 対象となるパターンかどうかを調べます。
   * 
   * @param req HTTPのリクエスト
   * @return 対象となるパターンの場合true
   */
  private boolean patternCheck(HttpServletRequest req) {
    Iterator ite = patterns.iterator();
    boolean result = false;
    // Patterns are OR-ed, so the loop stops at the first pattern whose tokens all hold; with an
    // empty pattern list the result is false and nothing is protected.
    while (ite.hasNext() && !result) {
      String pattern = (String) ite.next();
      StringTokenizer tokens = new StringTokenizer(pattern, "&");
      boolean check = true;
      // Tokens within a pattern are AND-ed: check starts true and, once a token fails, it stays
      // false and ends the loop. For example, edit.jsp&mode=edit needs both the file name and
      // mode=edit.
      while (tokens.hasMoreTokens() && check) {
        String token = tokens.nextToken();
        check = tokenCheck(req, token, check);
      }

      if (check) {
        result = true;
      }
    }

    return result;
  }

  /**
   * トークンに応じたパターンをチェックします。
   * 
   * @param req HTTPのリクエスト
   * @param token トークン
   * @param check 結果
   * @return チェック結果
   */
  private boolean tokenCheck(HttpServletRequest req, String token, boolean check) {
    int idx = token.indexOf('=');
    // A token with '=' after its first character is a parameter test. Anything else, including a
    // token that starts with '=', is compared with the last segment of the URI.
    if (idx > 0) {
      check = checkRequestParam(req, token, idx, check);
    } else {
      check = checkRequestURI(req, token, check);
    }
    return check;
  }

  /**
   * リクエストURIに基づくチェックを行います。
   * 
   * @param req リクエスト
   * @param token トークン
   * @param check 結果
   * @return チェック結果
   */
  private boolean checkRequestURI(HttpServletRequest req, String token, boolean check) {
    String uri = req.getRequestURI();
    // Only the text after the last '/' is compared, so token edit.jsp matches /ctx/form/edit.jsp,
    // and a URI ending in '/' leaves an empty string.
    int idx = uri.lastIndexOf('/');
    if (idx >= 0) {
      uri = uri.substring(idx + 1);
    }
    if (uri.equals(token)) {
      //同じ場合
    } else {
      check = false;
    }
    return check;
  }

  /**
   * リクエストパラメータに基づくチェックを行います。
   * 
   * @param req リクエスト
   * @param token トークン
   * @param idx インデックス
   * @param check 結果
   * @return チェック結果
   */
  private boolean checkRequestParam(HttpServletRequest req, String token, int idx, boolean check) {
    String name = token.substring(0, idx);
    String value = token.substring(idx + 1);

    // A name ending in '!' negates the test: page!=Top passes unless the page parameter equals
    // Top.
    boolean not = name.endsWith("!");
    if (not) {
      name = name.substring(0, name.length() - 1);
    }

    String param = req.getParameter(name);
    // A missing parameter gives null, which never equals the value, so name=value fails and
    // name!=value passes.
    boolean equal = value.equals(param);
    if (not ? equal : !equal) {
      check = false;
    }
    return check;
  }
}
