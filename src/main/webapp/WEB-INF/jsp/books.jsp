<%@ include file="head.jspf" %>
<c:set var="p" value="book/"/>
<%@ include file="batch.jspf" %>
<h2>Validate and process books</h2>
<form method="post" action="${ctx}/validate/book/batch/${batchId}" onsubmit="return sendForm(this)">
<c:forEach items="${incompleteElements}" var="e"><c:out value="${e.srcFileName}"/>
<input type="hidden" name="filesBeingProcessed" value="<c:out value='${e.srcFileName}'/>"><input type="hidden" name="elementIdsBeingProcessed" value="${e.batchElementId}">
</c:forEach><button>Validate book</button></form>
<form method="post" action="${ctx}/process/book" onsubmit="return sendForm(this)">
<input type="hidden" name="batchId" value="${batchId}"><input type="hidden" name="collectionId" value="<c:out value='${collectionId}'/>">
<button>Process book</button></form>
</body></html>
