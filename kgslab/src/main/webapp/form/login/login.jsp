<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%
  String action = (String) session.getAttribute("filtered_action");
  if (action == null) {
    action = "/view.do";
  }
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>ログイン</title></head>
<body>
<form method="post" action="<%= request.getContextPath() + action %>">
ユーザID <input type="text" name="userid"/>
パスワード <input type="password" name="password"/>
<input type="submit" value="ログイン"/>
</form>
</body>
</html>
