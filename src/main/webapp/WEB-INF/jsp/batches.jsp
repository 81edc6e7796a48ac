<%@ include file="head.jspf" %>
<c:set var="p" value=""/>
<%@ include file="batch.jspf" %>
</body></html>
