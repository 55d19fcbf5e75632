<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>バックアップ</title></head>
<body>
<p>バックアップを作成しました。</p>
<a href="<%= request.getContextPath() %>/view.do">戻る</a>
</body>
</html>
