<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.net.URLEncoder,org.springframework.web.util.HtmlUtils,org.springframework.web.context.support.WebApplicationContextUtils,cx.ath.kgslab.wiki.PageManager,cx.ath.kgslab.wiki.struts.form.AttachFile,cx.ath.kgslab.wiki.struts.form.AttachForm" %>
<%@ taglib uri="http://kgslab.ath.cx/webutil" prefix="util" %>
<%
  AttachForm form = (AttachForm) request.getAttribute("attachForm");
  String name = form.getPage() == null ? "" : form.getPage();
  String escaped = HtmlUtils.htmlEscape(name);
  PageManager pm = (PageManager) WebApplicationContextUtils.getRequiredWebApplicationContext(application).getBean("pageManager");
  AttachFile[] files = form.getAttachFiles();
  String ctx = request.getContextPath();
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><%= escaped %> の添付ファイル</title></head>
<body>
<h1><%= escaped %> の添付ファイル</h1>
<form method="post" action="<%= ctx %>/remove.do">
<input type="hidden" name="page" value="<%= escaped %>"/>
<table>
<% for (int i = 0; i < files.length; i++) { String file = HtmlUtils.htmlEscape(files[i].getName()); %>
<tr>
  <td><input type="checkbox" name="delete" value="<%= file %>"/></td>
  <td><a href="<%= ctx %>/upload/<%= pm.encodePath(name) %>/<%= file %>"><%= file %></a></td>
  <td><%= files[i].getSize() %></td>
  <td><util:isoDateTime value="<%= files[i].getDate() %>"/></td>
</tr>
<% } %>
</table>
<input type="submit" value="削除"/>
</form>
<form method="post" enctype="multipart/form-data" action="<%= ctx %>/upload.do">
<input type="hidden" name="page" value="<%= escaped %>"/>
<input type="file" name="file"/>
名前 <input type="text" name="name"/>
<label><input type="checkbox" name="overwrite" value="true"/>上書き</label>
<input type="submit" value="添付"/>
</form>
<a href="<%= ctx %>/view.do?page=<%= URLEncoder.encode(name, "UTF-8") %>">戻る</a>
</body>
</html>
