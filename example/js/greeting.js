function greeting(name) {
	var text = "Hello, " + name;
	return text;
}
