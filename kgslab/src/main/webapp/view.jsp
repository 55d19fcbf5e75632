<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.net.URLEncoder,org.springframework.web.util.HtmlUtils,cx.ath.kgslab.wiki.JaJaWikiConfig" %>
<%@ taglib uri="/WEB-INF/wiki.tld" prefix="wiki" %>
<wiki:getConfig/>
<%
  JaJaWikiConfig wikiConfig = (JaJaWikiConfig) pageContext.getAttribute("jajawikiConfig");
  String name = request.getParameter("page");
  if (name == null || name.trim().length() == 0) {
    name = wikiConfig.getFrontPageName();
  }
  String ctx = request.getContextPath();
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><%= HtmlUtils.htmlEscape(name) %></title></head>
<body>
<div class="menu">
  <a href="<%= ctx %>/view.do?page=<%= URLEncoder.encode(wikiConfig.getFrontPageName(), wikiConfig.getUrlEncode()) %>"><%= HtmlUtils.htmlEscape(wikiConfig.getFrontPageName()) %></a> |
  <a href="<%= ctx %>/attach.do?page=<%= URLEncoder.encode(name, wikiConfig.getUrlEncode()) %>">添付ファイル</a> |
  <a href="<%= ctx %>/backup.do">バックアップ</a>
</div>
<h1><%= HtmlUtils.htmlEscape(name) %></h1>
<wiki:insert page='<%= request.getParameter("page") %>'/>
</body>
</html>
