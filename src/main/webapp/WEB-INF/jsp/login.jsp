<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Uploader sign in</title></head><body>
<h1>Sign in</h1>
<c:if test="${not empty error}"><p>Error: <c:out value="${error}"/></p></c:if>
<c:if test="${uploaderAccessDenied}"><p><a href="${pageContext.request.contextPath}/logout.htm">Sign out</a> and sign in with another account.</p></c:if>
<form method="post" action="${pageContext.request.contextPath}/login.htm">
<p>User name <input name="username"></p>
<p>Password <input type="password" name="password"></p>
<p><button>Sign in</button></p>
</form>
</body></html>
