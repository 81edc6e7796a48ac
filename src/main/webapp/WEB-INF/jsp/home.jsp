<%@ include file="head.jspf" %>
<h1>Collections</h1>
<c:if test="${not empty redirectUrl}"><p><a href="<c:out value='${redirectUrl}'/>">Go to the server</a></p></c:if>
<table border="1">
<tr><th>Collection</th><th>Id</th><th></th></tr>
<c:forEach items="${collectionList}" var="coll">
<tr><td><c:out value="${coll.collectionName}"/></td><td><c:out value="${coll.collectionIdString}"/></td>
<td><a href="${ctx}/collection/${coll.collectionIdString}">Media batches</a>
<c:if test="${coll.collectionIdString == collection.collectionIdString}"> | <a href="${ctx}/book/batch">Book batches</a> (current collection)</c:if></td></tr>
</c:forEach>
</table>
<p>Authorities are opened from a collection's batch page.</p>
</body></html>
