<%@ include file="head.jspf" %>
<h1><c:out value="${collectionName}"/>: supplemental files of batch ${batchId} <c:catch><c:out value="${thisBatch.batchName}"/></c:catch></h1>
<p><a href="${ctx}/batch/${batchId}">Back to the batch</a> | Batches:
<c:forEach items="${batchList}" var="b"><a href="${ctx}/suppl/batch/${b.batchId}">${b.batchId}</a> </c:forEach></p>
<p>Media <c:out value="${totalMediaCount}"/>, elements ${batchElementCount}, processed media ${processedMediaCount}, records ${recordCount}, items in queue ${queuedItemCount}
| <a href="${ctx}/suppl/batch/items/${batchId}?offset=0&amp;size=100">All media (JSON)</a></p>
<c:forEach items="${queuedElements}" var="e"><p>Queued: <c:out value="${e.srcFileName}"/></p></c:forEach>
<c:forEach items="${incompleteElements}" var="e"><p>Not finished: <c:out value="${e.srcFileName}"/></p></c:forEach>
<table border="1"><tr><th>Media</th><th>Supplemental files</th><th>Add a supplemental file</th></tr>
<c:forEach items="${recordList}" var="r"><tr>
<td><c:out value="${r.media.fileName}"/> (${r.mediaId})</td>
<td><c:forEach items="${r.supplElementList}" var="s"><c:out value="${s.srcFileName}"/>
<form method="get" action="${ctx}/suppl/metadata/${r.mediaId}"><input type="hidden" name="supplFileName" value="<c:out value='${s.srcFileName}'/>">
<button>Metadata</button> <a href="${ctx}/suppl/download/link/media/${r.mediaId}/suppl/${s.batchElementId}">download link</a>
<button type="button" onclick="del('${ctx}/suppl/media/${r.mediaId}/batch/${batchId}?supplId=${s.batchElementId}')">Delete</button></form></c:forEach></td>
<td><form method="post" action="${ctx}/upload" enctype="multipart/form-data" onsubmit="return sendForm(this)">
<input type="hidden" name="batchId" value="${batchId}"><input type="hidden" name="collectionId" value="<c:out value='${collectionId}'/>">
<input type="hidden" name="srcMediaId" value="${r.mediaId}"><input type="file" name="file" multiple> <button>Upload</button></form></td>
</tr></c:forEach></table>
</body></html>
